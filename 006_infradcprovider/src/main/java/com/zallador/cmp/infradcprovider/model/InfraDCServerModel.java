package com.zallador.cmp.infradcprovider.model;

import com.zallador.cmp.infradcprovider.InfraDCErrorKeys;
import com.zallador.cmp.infradcprovider.ResourceMessageFormatter;
import com.zallador.cmp.infradcprovider.attribute.AttributeValueBuilder;
import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;
import com.zallador.cmp.infradcprovider.context.InfraDCMonitoringContext;
import com.zallador.cmp.infradcprovider.util.InfraDCWebServiceClient;
import com.zallador.cmp.infradcprovider.util.InfraDCXmlUtil;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.util.DefaultResult;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.provider.util.Result;
import com.zallador.cmp.provider.util.ResultStatus;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Handles one instance of INFRADCProvider model instance.
 */
public class InfraDCServerModel {

    private static final Logger LOG = LogManager.getLogger(InfraDCServerModel.class);

    private InfraDCMonitoringContext monitoringContext;

    private KpiAccessor kpiAccessor;

    /**
     * Creates the model for a Infra-DC.
     *
     * @param context the monitoring context
     */
    public InfraDCServerModel(InfraDCMonitoringContext context) {
        if (context == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0007));
        }
        // The accessor is set up before monitoringContext is assigned. An override of
        // addSearchableObjects would therefore run while the context is still null.
        this.kpiAccessor = createKpiAccessor();
        addSearchableObjects(this.kpiAccessor);
        this.monitoringContext = context;
    }

    /**
     * Returns the model type.
     *
     * @return the model type.
     */
    public String getModelType() {
        return ModelDefines.MODELTYPE_INFRADC_SERVER;
    }

    /**
     * Returns the context.
     *
     * @return the context.
     */
    protected InfraDCMonitoringContext getMonitoringContext() {
        return monitoringContext;
    }

    /**
     * Creates the model instance.
     *
     * @return the model instance.
     * @throws ModelException if any problem occur
     * @throws MonitoringContextException if the monitoring context is not usable
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    /**
     * Get the KpiAccessor.
     *
     * @return The KpiAccessor.
     */
    private KpiAccessor getKpiAccessor() {
        return this.kpiAccessor;
    }

    /**
     * Creates a KpiAccessor.
     *
     * @return the new KpiAccessor.
     */
    private KpiAccessor createKpiAccessor() {
        KpiAccessor kpiAccess = new KpiAccessor();
        // Default prefixes are added before the common ones.
        kpiAccess.addPrefixes(KpiAccessor.getDefaultPrefixes());
        kpiAccess.addPrefixes(KpiAccessor.getCommonPrefixes());
        return kpiAccess;
    }

    /**
     * Defines the invoke targets for this model.
     *
     * @param aKpiAccessor the KpiAccessor
     */
    protected void addSearchableObjects(KpiAccessor aKpiAccessor) {
        // The callable hands back this model instance as the object the accessor works on.
        aKpiAccessor.addObjectCallable(new ThisCallable());
    }

    /**
     * Creates the meta model type.
     *
     * @return the model instance.
     * @throws MonitoringContextException if the monitoring context is not usable
     */
    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(getModelType());
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Get the Infra-DC model instance properties.
     *
     * @return the Infra-DC model instance properties.
     * @throws MonitoringContextException if any problem occur
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties infradcServerProperties = new Properties();
        InfraDCInputContext inputContext = this.monitoringContext.getInputToContext();
        infradcServerProperties.put("InfraDCHost", inputContext.getHost());
        // The port is stored as a string, so it can be read back with getProperty like the host.
        infradcServerProperties.put("InfraDCPort", String.valueOf(inputContext.getPort()));
        return infradcServerProperties;
    }

    /**
     * Get the Infra-DC model instance name.
     *
     * @return the infradc model instance name.
     * @throws MonitoringContextException if any problem occur
     */
    public String getModelInstanceName() throws MonitoringContextException {
        return getMonitoringContext().getInstanceID();
    }

    /**
     * Get the model instance id, built from the model type and the context instance id.
     *
     * @return the model instance id.
     */
    public String getModelInstanceID() {
        // Example: "com.zallador.infradc;h:8080;dc1". Query ids must match this exactly, or
        // getAttributeValues skips them.
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(getModelType());
        instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
        instanceID.append(this.monitoringContext.getInstanceID());
        return instanceID.toString();
    }

    /**
     * Gets the attribute values for the queried model instances.
     *
     * @param modelInstanceListToQuery the model instance list to query
     * @param attributesListToQuery the attributes to query
     * @return the attribute results by object
     * @throws AttributeValueException if any problem occur
     * @throws MonitoringContextException if the monitoring context is not usable
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery,
            String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        // Null arrays are rejected, while empty arrays simply give an empty result.
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {
            // Only this model's own id is answered; other ids are skipped here and padded by the
            // caller. A duplicated id triggers another full fetch.
            if ((modelInstanceID == null) || !modelInstanceID.equals(getModelInstanceID())) {
                continue;
            }
            AttributeValue[] avals = getAttributeValues(attributesListToQuery);
            // adding attribute <-> AttributeValue[]
            attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
        }
        return attrResultByObject;
    }

    /**
     * Gets the attribute values by calling the infra-dc.
     *
     * @param attributeList the list of attributes
     *
     * @return the found values.
     */
    private AttributeValue[] getAttributeValues(String[] attributeList) {
        // The result keeps the length and order of attributeList, with each slot filled exactly
        // once below.
        AttributeValue[] values = new AttributeValue[attributeList.length];
        InfraDCWebServiceClient wsClient = InfraDCWebServiceClient.getInstance();
        InfraDCInputContext inputContext = this.monitoringContext.getInputToContext();
        boolean online;
        try {
            // An IO failure or a response that is not OK marks every attribute as failed, with
            // ObjectStatus "0". A reachable server with empty info gives ObjectStatus "1" and no
            // values.
            online = wsClient.isResponseOK(new InfraDCInputContext(inputContext.getUrl() + InfraDCWebServiceClient.INFO_REQUEST_PATH));
        } catch (IOException e) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "Cannot connect to InfraDC " + inputContext.getUrl()); // inner ping failed ==> all fail!!!
        }
        if (!online) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "InfraDC " + this.monitoringContext.getInstanceID() + " is offline");
        }
        String infoString = wsClient.getResponseStringForInfo(inputContext);
        if (!InfraDCXmlUtil.hasResult(infoString)) {
            return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "InfraDC information returned as empty");
        }
        // All fields are read from the first InfraDCInfo element of the response.
        Element instance = InfraDCXmlUtil.findFirstChild(infoString, "InfraDCInfo");
        // now search the single entries in this page
        // the exception handling is per single attribute
        int count = 0;
        for (String attrName : attributeList) {
            com.zallador.cmp.provider.attribute.AttributeValue v = new com.zallador.cmp.provider.attribute.AttributeValue();
            // ObjectStatus is not read from the XML. It is "1" because the server answered with
            // content.
            if ("ObjectStatus".equals(attrName)) {
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1");
            } else if ("ContainsResourceMessage".equals(attrName)) {
                // The XML field names are the attribute names with a lowercase first letter.
                v = ModelDefines.setSingleAttribute(instance, "containsResourceMessage", attrName);
            } else if ("CurrentNumOfPollEventsSent".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "currentNumOfPollEventsSent", attrName);
            } else if ("DeltaTotalEventsSent".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "deltaTotalEventsSent", attrName);
            } else if ("FreeMemory".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "freeMemory", attrName);
            } else if ("MapiCallbackQueueSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "mapiCallbackQueueSize", attrName);
            } else if ("MapiPublishQueueSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "mapiPublishQueueSize", attrName);
            } else if ("MapiResendQueueSize".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "mapiResendQueueSize", attrName);
            } else if ("MaxMemory".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "maxMemory", attrName);
            } else if ("MessageSeverity".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "messageSeverity", attrName);
            } else if ("MonitoredKPICount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "monitoredKPICount", attrName);
            } else if ("MonitoredComponentCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "monitoredComponentCount", attrName);
            } else if ("MonitoringOn".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "monitoringOn", attrName);
            } else if ("PollThreadCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "pollThreadCount", attrName);
            } else if ("ThreadCount".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "threadCount", attrName);
            } else if ("TotalEventsSent".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "totalEventsSent", attrName);
            } else if ("TotalMemory".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "totalMemory", attrName);
            } else if ("UpTime".equals(attrName)) {
                v = ModelDefines.setSingleAttribute(instance, "upTime", attrName);
            } else {
                // An unknown name still gets an entry carrying an exception, so the array never
                // has null gaps.
                v = new com.zallador.cmp.provider.attribute.AttributeValue();
                v.setAttrID(attrName);
                v.setAttrException("unknown attribute name");
            }
            values[count] = v;
            count++;
        }
        return values;
    }

    /**
     * Gets the attribute value.
     *
     * @param attributeName the attribute name
     * @return the attribute value
     * @throws MonitoringContextException if the monitoring context is not usable
     */
    protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
        return getKpiAccessor().getAttributeValue(attributeName);
    }

    /**
     * Check whenever the infra-dc is ready for infra-dc itself.
     *
     * @return true if infra-dc is (in own opinion) up and ready else false.
     * @throws Exception any problem occurred.
     */
    public boolean getObjectStatus() throws Exception {
        // Each call goes through the context, which builds a new ping every time.
        return monitoringContext.ping();
    }

    /**
     * This class defines an InfraDC command which can be called via call.
     */
    private class ThisCallable implements Callable<Object> {

        /**
         * The method for this instance is called.
         *
         * @return the receiver of the call.
         * @throws Exception any problem.
         *
         */
        @Override
        public Object call() throws Exception {
            return InfraDCServerModel.this.getThis();
        }
    }

    /**
     * Just returns itself.
     *
     * @return the receiver of the call.
     */
    public Object getThis() {
        return this;
    }

    /**
     * Check whenever the infrdc is ready for infrdc itself.
     *
     * @return the detailed result of a call. If status is not OK then calling the get will fail.
     */
    protected Result<Boolean, String> getObjectStatusResult() {
        // A ping that returns false still has status OK, with only an info message. ERROR is used
        // only when an exception occurs, and then the value is forced to false so get() still has
        // a value.
        DefaultResult<Boolean, String> res = new DefaultResult<Boolean, String>();
        try {
            res.set(getObjectStatus());
            res.setStatus(ResultStatus.OK);
            if (res.get() == false) {
                res.setInfo(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0050));
            }
        } catch (Exception e) {
            res.set(false);
            res.setStatus(ResultStatus.ERROR);
            res.setException(e);
            res.setInfo(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0050, e.getLocalizedMessage()));
        }
        return res;
    }
}

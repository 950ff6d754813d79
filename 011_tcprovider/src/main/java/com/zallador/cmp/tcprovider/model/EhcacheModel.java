/*
 * Builds the discovery record and live attribute values for an Ehcache agent reached through one
 * monitoring context. The constructor takes the context's input as a TCInputContext once, and
 * every later ID, name and property is derived from those two fields. getModelInstanceRelation
 * ties this instance to a TCConnectionModel built from the same context. getAttributeValues keeps
 * only requested IDs equal to this instance's ID. For each match it pings, fetches the agents-info
 * JSON through the Direct or TMS client, and maps each attribute name to a JSON field through
 * ModelDefines.setSingleAttribute.
 */
package com.zallador.cmp.tcprovider.model;

import static com.zallador.cmp.tcprovider.model.ModelDefines.AGENT_TYPE_EHCACHE;
import static com.zallador.cmp.tcprovider.model.ModelDefines.CONNECTION_TYPE_DIRECT;
import static com.zallador.cmp.tcprovider.model.ModelDefines.FIELD_ID_SEPARATOR;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_CONNECTION;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_EHCACHE;
import static com.zallador.cmp.tcprovider.model.ModelDefines.messageFormatter;
import static com.zallador.cmp.tcprovider.model.ModelDefines.setSingleAttribute;
import static com.zallador.cmp.tcprovider.util.TCJsonUtil.hasResult;

import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;
import com.zallador.cmp.tcprovider.attribute.AttributeValueBuilder;
import com.zallador.cmp.tcprovider.context.DirectMonitoringContext;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.ping.TCProviderPing;
import com.zallador.cmp.tcprovider.util.direct.DirectWebServiceClient;
import com.zallador.cmp.tcprovider.util.tms.TMSWebServiceClient;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EhcacheModel {

    private static final Logger LOG = LogManager.getLogger(EhcacheModel.class);

    /**
     * Shared by the ping, the relation's parent model and the choice of web service client, so all
     * of them see the same connection.
     */
    private MonitoringContext context;
    private TCInputContext inputContext;

    /**
     * The cast throws ClassCastException at construction when the context's input is not a
     * TCInputContext, so later methods can use inputContext without checking it.
     */
    public EhcacheModel(MonitoringContext context) {
        this.context = context;
        inputContext = (TCInputContext) context.getInputToContext();
    }

    public String getModelType() {
        return MODELTYPE_TC_EHCACHE;
    }

    public ModelInstance getModelInstance() {
        ModelInstance instance = new ModelInstance();
        instance.setMetaModelType(MODELTYPE_TC_EHCACHE);
        instance.setModelInstanceID(getModelInstanceID());
        instance.setModelName(getModelInstanceName());
        instance.setModelInstanceProperties(getModelInstanceProperties());
        return instance;
    }

    /**
     * The ID is the model type, ";", then the connection name for Direct connections or the
     * context instance ID otherwise, e.g. "com.zallador.tc.ehcache;conn1".
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();

        instanceID.append(this.getModelType());
        instanceID.append(FIELD_ID_SEPARATOR);
        // The ID branch is chosen by the connection type string, while getAttributeValue picks its
        // client by the context's class, so the two decisions can differ.
        if (CONNECTION_TYPE_DIRECT.equals(inputContext.getConnectionType())) {
            instanceID.append(inputContext.getConnectionName());
        } else {
            instanceID.append(context.getInstanceID());
        }
        LOG.trace("Ehcache Model Instance Id is " + instanceID.toString());
        return instanceID.toString();
    }

    /**
     * Takes the text after the first separator, e.g. "com.zallador.tc.ehcache;conn1" gives
     * "conn1". The model type holds no ";", so a connection name "a;b" comes back whole as "a;b".
     */
    public String getModelInstanceName() {
        String id = getModelInstanceID();
        return id.substring(id.indexOf(FIELD_ID_SEPARATOR) + 1);
    }

    /**
     * ParentModelType names the connection model type, matching the parent side of
     * getModelInstanceRelation.
     */
    public Properties getModelInstanceProperties() {

        Properties ehcacheProperties = new Properties();
        ehcacheProperties.put("ParentModelType", MODELTYPE_TC_CONNECTION);
        ehcacheProperties.put("InstanceName", getModelInstanceName());
        return ehcacheProperties;
    }

    /**
     * The parent is a connection model built from the same context, so the relation links
     * "com.zallador.tc.connection;<instance ID>" to this model's ID.
     */
    public ModelInstanceRelation getModelInstanceRelation() {

        // A fresh connection model over the same context gives the parent ID, so the relation's
        // two ends come from one context.
        TCConnectionModel connectionModel = new TCConnectionModel(context);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(connectionModel.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(this.getModelInstanceID());
        return instanceRelation;
    }

    /**
     * The model is built from the context alone; no ID is parsed here, and the instance ID is
     * derived from the context when asked for.
     */
    public static EhcacheModel createFromId(MonitoringContext context) {
        return new EhcacheModel(context);
    }

    /**
     * Null lists throw AttributeValueException with a formatted resource message, and null entries
     * or IDs of other instances are skipped. An ID listed twice runs the ping and fetch twice and
     * is passed to addAttributeValueToResult each time, so an empty or non-matching list yields an
     * empty result.
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {

        if (modelInstanceListToQuery == null)
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPTCME0013"));
        if (attributesListToQuery == null)
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPTCME0014"));

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        for (String modelInstanceID : modelInstanceListToQuery) {
            if (modelInstanceID != null && modelInstanceID.equals(this.getModelInstanceID())) {
                AttributeValue[] avals = getAttributeValue(attributesListToQuery);

                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }

        return attrResultByObject;
    }

    private AttributeValue[] getAttributeValue(String[] attributeList) {

        AttributeValue[] values = new AttributeValue[attributeList.length];

        boolean online = false;
        try {
            // The ping runs on every query. An IOException leaves online false, so an unreachable
            // host and a false ping both take the offline path.
            online = new TCProviderPing(context).ping();
        } catch (IOException e) {
            LOG.trace("Ping failed for context " + context.getInstanceID());
        }

        // Offline, every requested attribute gets a failed status with a message such as "Ehcache
        // conn1 is offline", and no web service call is made.
        if (online == false)
            return AttributeValueBuilder.createFailedStatusResultList(attributeList,
                    AGENT_TYPE_EHCACHE + " " + this.getModelInstanceName() + " is offline");

        String infoString = null;

        // Direct contexts query the agent directly; any other context class goes through the TMS
        // client for the same agents-info data.
        if (context instanceof DirectMonitoringContext) {
            infoString = DirectWebServiceClient.getInstance().getResponseStringForAgentsInfo(inputContext);
        } else {
            infoString = TMSWebServiceClient.getInstance().getResponseStringForAgentsInfo(inputContext);
        }
        // A response that hasResult rejects still returns success, with every attribute empty
        // rather than failed.
        if (!hasResult(infoString))
            return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Stats is empty");

        AttributeValue v;
        int count = 0;
        for (String attrName : attributeList) {
            v = new AttributeValue();
            // ObjectStatus needs no JSON field: reaching this point means the ping succeeded and
            // agent info came back, so it is reported as "1".
            if ("ObjectStatus".equals(attrName)) {
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1");
            } else if ("Secured".equals(attrName)) {
                // Each of these attributes reads the first matching leaf field from the JSON, so a
                // response holding "secured": true yields "1".
                v = setSingleAttribute(attrName, infoString, "secured");
            } else if ("SSLEnabled".equals(attrName)) {
                v = setSingleAttribute(attrName, infoString, "sslEnabled");
            } else if ("NeedClientAuth".equals(attrName)) {
                v = setSingleAttribute(attrName, infoString, "needClientAuth");
            } else if ("SampleHistorySize".equals(attrName)) {
                v = setSingleAttribute(attrName, infoString, "sampleHistorySize");
            } else if ("SampleIntervalSeconds".equals(attrName)) {
                v = setSingleAttribute(attrName, infoString, "sampleIntervalSeconds");
            }
            // Slots are filled in request order, so values[i] answers attributeList[i]; a name
            // that matches no branch keeps the blank AttributeValue created at the top of the
            // loop.
            values[count] = v;
            count++;
        }

        return values;
    }

}

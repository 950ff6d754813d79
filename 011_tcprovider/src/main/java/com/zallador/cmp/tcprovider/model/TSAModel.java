package com.zallador.cmp.tcprovider.model;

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
import com.zallador.cmp.tcprovider.util.TCJsonUtil;
import com.zallador.cmp.tcprovider.util.direct.DirectWebServiceClient;
import com.zallador.cmp.tcprovider.util.tms.TMSWebServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines the TSA model and a set of required MonitoringModel
 * methods for the TC provider.
 */
public class TSAModel {

    private static final Logger LOG = LogManager.getLogger(TSAModel.class);

    private MonitoringContext context;
    private TCInputContext inputContext;

    /** The servers in this tsa - key is tsa instance name, value is server url list */
    private static final Map<String, List<String>> servers = new HashMap<>();

    /**
     * Construction can query the agents endpoint through updateServers, but only the first time an
     * instance name is seen.
     */
    public TSAModel(MonitoringContext context) {
        this.context = context;
        this.inputContext = (TCInputContext) context.getInputToContext();
        updateServers();
    }

    /**
     * Gets the Model Type: Software AG TSA.
     */
    public String getModelType() {
        return "com.zallador.tc.tsa";
    }

    /**
     * Gets the modelInstance.
     */
    public ModelInstance getModelInstance() {
        ModelInstance instance = new ModelInstance();
        instance.setMetaModelType(getModelType());
        instance.setModelInstanceID(getModelInstanceID());
        instance.setModelName(getModelInstanceName());
        instance.setModelInstanceProperties(this.getModelInstanceProperties());
        return instance;
    }

    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(getModelType());
        instanceID.append(";");

        if ("Direct".equals(inputContext.getConnectionType())) {
            //In Direct mode, instance ID will use connection name.
            instanceID.append(inputContext.getConnectionName());

        } else {
            instanceID.append(context.getInstanceID());
        }

        LOG.trace("TSA Model Instance Id is " + instanceID.toString());
        return instanceID.toString();
    }

    /**
     * Instance name is the instance id without the model type prefix
     */
    public String getModelInstanceName() {
        String id = getModelInstanceID();
        // The name is everything after the first ';', so "com.zallador.tc.tsa;conn1" yields
        // "conn1". This name is also the key into the shared server map.
        return id.substring(id.indexOf(";") + 1);
    }

    public Properties getModelInstanceProperties() {
        Properties tsaProperties = new Properties();
        tsaProperties.put("ParentModelType","com.zallador.tc.connection");
        tsaProperties.put("InstanceName",getModelInstanceName());
        return tsaProperties;
    }

    /**
     * Returns the parent child relationship instance.
     */
    public ModelInstanceRelation getModelInstanceRelation() {
        TCConnectionModel connectionModel = new TCConnectionModel(context);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(connectionModel.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());
        return instanceRelation;
    }

    /**
     * Creates the TSAModel for the given context
     */
    public static TSAModel createFromId(MonitoringContext context) {
        return new TSAModel(context);
    }

    public void updateServers() {
        // The server list is static and shared by every TSAModel, keyed by instance name. Once a
        // name has a list it is never refreshed. A lookup that yields no result or no urls stores
        // nothing, so the next construction tries again.
        if (servers.get(getModelInstanceName()) != null) {
            return;
        }

        String agentString;
        if (context instanceof DirectMonitoringContext) {
            agentString = DirectWebServiceClient.getInstance().getResponseStringForAgents(inputContext);
        } else {
            agentString = TMSWebServiceClient.getInstance().getResponseStringForAgents(inputContext);
            // In TMS mode the agents response is narrowed to the array node matching this
            // connection name before the urls are read.
            agentString = TCJsonUtil.getNodeStringInArray(agentString, inputContext.getConnectionName());
        }

        if (!TCJsonUtil.hasResult(agentString)) {
            return;
        }

        //Get the server's url
        List<String> urlList = TCJsonUtil.findLeafFiledValues(agentString, "urls");
        if (urlList == null || urlList.isEmpty()) {
            return;
        }

        LOG.trace("Server urls under tsa " + this.getModelInstanceName() + " is " + urlList.get(0));
        //Comma separated urls are split into the server list so an offline node can be replaced later.
        List<String> sList = new ArrayList<String>(Arrays.asList(urlList.get(0).split(",")));
        // Only the first urls value is split. For example "h1,h2" becomes the list [h1, h2], which
        // getActiveServersUrl later probes in that order.
        servers.put(getModelInstanceName(), sList);
    }

    /**
     * Call the Software AG TSA to get the status and attribute values.
     *
     * @param modelInstanceListToQuery    The list of model instance ids to query
     * @param attributesListToQuery        The list of attributes to queried
     * @return The AttributeResultByObject - the result of the query
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery,
            String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {

        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0013"));
        }

        if (attributesListToQuery == null) {
            throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0014"));
        }

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        for (String modelInstanceID : modelInstanceListToQuery) {

            if (modelInstanceID == null) {
                continue;
            }

            //Only get the model instance id which belongs to this model instance.
            if (modelInstanceID.equals(getModelInstanceID())) {
                // Null entries and IDs that do not match this instance are skipped silently, so a
                // query naming only other instances returns an empty result. Only null arrays
                // throw.
                AttributeValue[] avals = getAttributeValue(attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }

        return attrResultByObject;
    }

    //Get the attributeValue for this model Instance id
    private AttributeValue[] getAttributeValue(final String[] attributeList) {
        // There is one slot per requested attribute, in request order. A name not handled below
        // still gets a fresh AttributeValue with no ID set.
        AttributeValue[] values = new AttributeValue[attributeList.length];

        //First step: Check current context is alive, if not switch to another one from the server list if any.
        boolean online = false;
        // A ping that throws IOException counts the same as one that returns false.
        try {
            TCProviderPing ping = new TCProviderPing(context);
            online = ping.ping();
        } catch (IOException e) {
            LOG.trace("Ping failed for context " + context.getInstanceID());
        }

        // Failover runs only for a Direct context. A TMS context that fails the ping is reported
        // offline.
        if (!online) {
            //Try to find another active server from the server list
            if (context instanceof DirectMonitoringContext) {
                List<String> activeServers = getActiveServersUrl();
                if (activeServers.size() == 0) {
                    online = false;
                    LOG.trace("There is no other servers alive in the tsa " + this.getModelInstanceName());
                } else {
                    String url = activeServers.get(0);
                    // Create the tcinputContext
                    TCInputContext input = new TCInputContext(inputContext.getConnectionType(), url, 
                            inputContext.getConnectionName(),inputContext.getUserName(),inputContext.getUserPassword());
                    // Both fields are replaced, so this call and every later call on this object
                    // use the new server. The copied input keeps the connection type and name, so
                    // a Direct model keeps the same instance ID after the switch.
                    context = new DirectMonitoringContext(input);
                    inputContext = input;
                    online = true;
                    LOG.trace("Using another live server " + url + " as the connection to get the tsa info.");
                }
            }
        }

        if (!online) {
            return AttributeValueBuilder.createFailedStatusResultList(attributeList, "TSA" + getModelInstanceName() + " is offline");
        }

        //Second Step: set the attribute
        String topolString;
        String infoString;
        if (context instanceof DirectMonitoringContext) {
            topolString = DirectWebServiceClient.getInstance().getResponseStringForTopologies(inputContext);
            infoString = DirectWebServiceClient.getInstance().getResponseStringForAgentsInfo(inputContext);

        } else {
            topolString = TMSWebServiceClient.getInstance().getResponseStringForTopologies(inputContext);
            infoString = TMSWebServiceClient.getInstance().getResponseStringForAgentsInfo(inputContext);
        }

        // The empty result is returned only when both responses are empty. If just one has a
        // result, attributes drawn from the other are still computed from that empty response.
        if (!TCJsonUtil.hasResult(topolString) && !TCJsonUtil.hasResult(infoString)) {
            return AttributeValueBuilder.createSuccessEmptyResultList(attributeList, "Stats or topology is empty");
        }

        int count = 0;
        for (String attrName : attributeList) {
            AttributeValue v = new AttributeValue();
            
            // Reaching this point means the server answered and at least one response had a
            // result, so status is reported as 1.
            if("ObjectStatus".equals(attrName)){
                v.setAttrID("ObjectStatus");
                v.setAttrValue("1");
            } else if("ServerSize".equals(attrName)){
                v.setAttrID("ServerSize");
                // Counts are the number of matching leaf fields in the topology response. Three
                // Host fields and two StartTime fields give ServerSize 3 and ActiveServerSize 2.
                setCount(v, TCJsonUtil.findLeafFiledValues(topolString, "Host"));
            } else if("ActiveServerSize".equals(attrName)){
                v.setAttrID("ActiveServerSize");
                setCount(v, TCJsonUtil.findLeafFiledValues(topolString, "StartTime"));
            } else if("ClientSize".equals(attrName)){
                v.setAttrID("ClientSize");
                setCount(v, TCJsonUtil.findLeafFiledValues(topolString, "ClientID"));
            } else if("ErrorEventCount".equals(attrName)){
                // Event counts are read from the topology response. The security and sampling
                // settings further down come from the agents info response.
                v = ModelDefines.setSingleAttribute(attrName, topolString, "ERROR");
            } else if("CriticalEventCount".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, topolString, "CRITICAL");
            } else if("InfoEventCount".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, topolString, "INFO");
            } else if("WarnEventCount".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, topolString, "WARN");
            } else if("DebugEventCount".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, topolString, "DEBUG");
            } else if("Secured".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, infoString, "secured");
            } else if("SSLEnabled".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, infoString, "sslEnabled");
            } else if("NeedClientAuth".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, infoString, "needClientAuth");
            } else if("SampleHistorySize".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, infoString, "sampleHistorySize");
            } else if("SampleIntervalSeconds".equals(attrName)){
                v = ModelDefines.setSingleAttribute(attrName, infoString, "sampleIntervalSeconds");
            } 
            
            values[count] = v;
            count++;
        }

        return values;
    }
    
    /**
     * Sets the number of values found, or an exception when the topology had no result.
     */
    private static void setCount(AttributeValue v, List<String> found) {
        if (found == null) {
            v.setAttrException("TCJsonUtil.findLeafFiledValues is null");
        } else {
            v.setAttrValue(String.valueOf(found.size()));
        }
    }

    /**
     * Returns the cached urls of this TSA that answer, in cached order. The list is empty when
     * nothing is cached for this name. The Direct client does the probe whatever the current
     * context type.
     */
    private List<String> getActiveServersUrl(){
        List<String> activeServers = new ArrayList<String>();
        List<String> sList = servers.get(this.getModelInstanceName());
        if (sList == null) {
            return activeServers;
        }
        for (String s : sList) {
            // For a cached entry "h1" the probed url is "h1/tc-management-api/agents".
            String url = s + "/tc-management-api/agents";
            try {
                // An IOException marks that server as not active, and the loop moves on to the
                // next one.
                if (DirectWebServiceClient.getInstance().isResponseOK(inputContext, url)) {
                    activeServers.add(s);
                }
            } catch (IOException e) {
            }            
        }
        
        LOG.trace("There is " + activeServers.size() + " active servers.");
        return activeServers;
    }
}

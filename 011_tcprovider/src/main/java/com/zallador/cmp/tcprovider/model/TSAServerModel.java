/*
 * Models one server inside a TSA as a monitored instance. Its instance ID joins the model type,
 * the connection name (Direct) or the context's instance ID, and the server's source ID, and the
 * instance is linked as a child of the TSA instance. createFromId recovers the source ID from the
 * last segment of an instance ID. getAttributeValues keeps only the requested IDs equal to this
 * instance's own ID. For each match, getAttributeValue fetches the server's JSON once through the
 * Direct or TMS client and maps each requested attribute name to a field of that response or of
 * its DATA or OFFHEAP node.
 */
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
import com.zallador.cmp.tcprovider.util.TCJsonUtil;
import com.zallador.cmp.tcprovider.util.direct.DirectWebServiceClient;
import com.zallador.cmp.tcprovider.util.tms.TMSWebServiceClient;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TSAServerModel {

    private static final Logger LOG = LogManager.getLogger(TSAServerModel.class);

    /**
     * Supplies the TCInputContext and, by its runtime type, decides which web service client is
     * used; this class never replaces it.
     */
    private MonitoringContext context;
    
    /** Source id of the server, the last part of the instance id */
    private String sourceId;

    public TSAServerModel(MonitoringContext context, String sourceId) {
        this.context = context;
        this.sourceId = sourceId;
    }

    /**
     * Gets the Model Type: Software AG TSA server.
     */
    public String getModelType() {
        return "com.zallador.tc.tsa.server";
    }

    /**
     * Gets the modelInstance.
     */
    public ModelInstance getModelInstance() {
        ModelInstance serverInstance = new ModelInstance();
        serverInstance.setMetaModelType(getModelType());
        serverInstance.setModelInstanceID(getModelInstanceID());
        serverInstance.setModelName(getModelInstanceName());
        serverInstance.setModelInstanceProperties(this.getModelInstanceProperties());
        return serverInstance;
    }

    /**
     * Builds three ';'-separated parts, so a Direct connection "conn1" with source "s1" gives
     * "com.zallador.tc.tsa.server;conn1;s1". The middle part follows the same rule as TSAModel's
     * ID suffix, so a server ID extends its parent TSA's ID.
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(getModelType());
        instanceID.append(";");

        // The cast requires the context input to be a TCInputContext; any other type fails here
        // with a ClassCastException.
        TCInputContext inputContext = (TCInputContext) context.getInputToContext();
        if ("Direct".equals(inputContext.getConnectionType())) {
            instanceID.append(inputContext.getConnectionName());

        } else {
            instanceID.append(context.getInstanceID());
        }
        
        instanceID.append(";");
        instanceID.append(sourceId);

        LOG.trace("TSA Server Model Instance Id is " + instanceID.toString());
        return instanceID.toString();
    }

    /**
     * Instance name is the instance id without the model type prefix
     */
    public String getModelInstanceName() {
        String instanceId = getModelInstanceID();
        // Only the type prefix is dropped, so the name keeps both parts, for example "conn1;s1".
        return instanceId.substring(instanceId.indexOf(";") + 1);
    }

    public Properties getModelInstanceProperties() {
        Properties serverProperties = new Properties();
        serverProperties.put("ParentModelType","com.zallador.tc.tsa");
        serverProperties.put("SourceId",sourceId);
        serverProperties.put("InstanceName",getModelInstanceName());
        return serverProperties;
    }

    /**
     * Returns the parent child relationship instance.
     */
    public ModelInstanceRelation getModelInstanceRelation() {
        // Building a TSAModel runs its updateServers, which may query the agents web service the
        // first time that TSA instance name is seen.
        TSAModel tsaModel = new TSAModel(context);
        ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
        instanceRelation.setRelationType(RelationType.PARENTCHILD);
        instanceRelation.setPrimaryInstanceID(tsaModel.getModelInstanceID());
        instanceRelation.setSecondaryInstanceID(getModelInstanceID());
        return instanceRelation;
    }

    /**
     * The middle part of the given ID is ignored and recomputed from the context, so with a
     * different context the rebuilt model's ID differs from instanceId and later queries for
     * instanceId match nothing.
     */
    public static TSAServerModel createFromId(MonitoringContext context, String instanceId) {
        // Takes the text after the last ';', so "com.zallador.tc.tsa.server;conn1;s1" gives
        // "s1". A source ID containing ';' would not survive the round trip through
        // getModelInstanceID.
        String sourceId = instanceId.substring(instanceId.lastIndexOf(";") + 1);
        return new TSAServerModel(context, sourceId);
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

        // A null array fails the whole call, while null entries inside the instance list are only
        // skipped below.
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
                AttributeValue[] avals = getAttributeValue(attributesListToQuery, modelInstanceID);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }

        return attrResultByObject;
    }

    //Get the attributeValue for this model Instance id
    private AttributeValue[] getAttributeValue(final String[] attributeList, final String instanceID) {
        AttributeValue[] values = new AttributeValue[attributeList.length];

        //The server is online if its response has a result
        boolean online = false;
        // Because instanceID equals this model's ID, its last segment is the sourceId field
        // whenever that field has no ';'.
        String sourceId = instanceID.substring(instanceID.lastIndexOf(";") + 1);
        TCInputContext input = (TCInputContext) context.getInputToContext();

        String dataString = null;
        String offheapString = null;
        
        //get the response
        String serverString;
        // The client is chosen by the context's class, not by the connection type string used for
        // the ID.
        if (context instanceof DirectMonitoringContext) {
            serverString = DirectWebServiceClient.getInstance().getResponseStringForServer(input, sourceId);
        } else {
            serverString = TMSWebServiceClient.getInstance().getResponseStringForServer(input, sourceId);
        }

        // Having a result is the only liveness test. Without one, online stays false and every
        // attribute gets a failed status at the end.
        if (TCJsonUtil.hasResult(serverString)) {
            LOG.trace("Server " + sourceId + " json response is " + serverString);
            online = true;
            // Both nodes are extracted once and shared by the three Data* and three Offheap*
            // attributes, while the rate and count attributes read the full server response.
            dataString = TCJsonUtil.findJsonNodeString(serverString, "DATA");
            offheapString =  TCJsonUtil.findJsonNodeString(serverString, "OFFHEAP");
        }

        int count = 0;
        if (online) {
            for (String attrName : attributeList) {
                AttributeValue v;
                // Reported as "1" whenever the server response had a result.
                if("ObjectStatus".equals(attrName)){
                    v = new AttributeValue();
                    v.setAttrID("ObjectStatus");
                    v.setAttrValue("1");
                } else if("WriteOperationRate".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, serverString,"WriteOperationRate");
                } else if("ReadOperationRate".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, serverString,"ReadOperationRate");
                }  else if("EvictionRate".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, serverString,"EvictionRate");
                }  else if("ExpirationRate".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, serverString,"ExpirationRate");
                }  else if("LiveObjectCount".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, serverString,"LiveObjectCount");
                }  else if("DataUsedSize".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, dataString,"used");
                } else if("DataReservedSize".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, dataString,"reserved");
                }  else if("DataMaxSize".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, dataString,"max");
                }  else if("OffheapUsedSize".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, offheapString,"used");
                } else if("OffheapReservedSize".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, offheapString,"reserved");
                }  else if("OffheapMaxSize".equals(attrName)){
                    v = ModelDefines.setSingleAttribute(attrName, offheapString,"max");
                }  else {
                    v = new AttributeValue();
                    v.setAttrID(attrName);
                    v.setAttrException("TCServerModel unknown field - try to parse");
                }
                
                values[count] = v;
                count++;
            }
            return values;
        }

        // Every requested attribute receives the same failed status, so the result length still
        // matches attributeList.
        return AttributeValueBuilder.createFailedStatusResultList(attributeList, "server is offline or direct is offline");
    }

}

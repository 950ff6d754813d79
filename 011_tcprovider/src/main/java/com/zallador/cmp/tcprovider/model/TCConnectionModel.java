/*
 * Models the monitored connection itself, the root of each discovered tree. Its ID joins the
 * connection model type and the context's instance ID, and EhcacheModel uses that ID as the parent
 * end of its relation. Properties are read from the context's TCInputContext on each call.
 * Attribute queries filter requested IDs to this instance, ping the connection, and then answer
 * ObjectStatus only.
 */
package com.zallador.cmp.tcprovider.model;

import static com.zallador.cmp.tcprovider.model.ModelDefines.FIELD_ID_SEPARATOR;
import static com.zallador.cmp.tcprovider.model.ModelDefines.MODELTYPE_TC_CONNECTION;

import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.tcprovider.attribute.AttributeValueBuilder;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.ping.TCProviderPing;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TCConnectionModel {

    private static final Logger LOG = LogManager.getLogger(TCConnectionModel.class);

    /**
     * The only state: it supplies the instance ID, the connection input and the target of the
     * ping.
     */
    private MonitoringContext context;

    public TCConnectionModel(MonitoringContext context) {
        this.context = context;
    }

    public String getModelType() {
        return MODELTYPE_TC_CONNECTION;
    }

    public ModelInstance getModelInstance() {
        ModelInstance instance = new ModelInstance();
        instance.setMetaModelType(this.getModelType());
        instance.setModelInstanceID(getModelInstanceID());
        instance.setModelName(getModelInstanceName());
        instance.setModelInstanceProperties(getModelInstanceProperties());

        return instance;
    }

    /**
     * Produces an ID such as "com.zallador.tc.connection;conn1". EhcacheModel builds its parent
     * relation from this ID, so both must stay in step.
     */
    public String getModelInstanceID() {
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(getModelType());
        instanceID.append(FIELD_ID_SEPARATOR);
        instanceID.append(context.getInstanceID());
        LOG.trace("Connection Model Instance Id is " + instanceID.toString());
        return instanceID.toString();
    }

    /**
     * Equal to the text after the separator in the model ID, e.g. "conn1" for
     * "com.zallador.tc.connection;conn1".
     */
    public String getModelInstanceName() {
        return context.getInstanceID();
    }

    public Properties getModelInstanceProperties() {

        Properties connectionProperties = new Properties();
        // The input is cast on each call rather than in the constructor, so a context with another
        // input type fails only when properties are requested.
        TCInputContext inputContext = (TCInputContext) context.getInputToContext();
        connectionProperties.put("ConnectionType", inputContext.getConnectionType());
        connectionProperties.put("Host", inputContext.getHost());
        // The port is turned into a String so that every property value is a String.
        connectionProperties.put("Port", String.valueOf(inputContext.getPort()));
        connectionProperties.put("InstanceName", getModelInstanceName());
        return connectionProperties;
    }

    /**
     * Null lists throw AttributeValueException with a formatted resource message. Only non-null
     * entries equal to this model's ID are answered; each repeat of that ID pings again and adds
     * its values again, and no match gives an empty result.
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {

        if (modelInstanceListToQuery == null)
            throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0013"));
        if (attributesListToQuery == null)
            throw new AttributeValueException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0014"));

        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        for (String modelInstanceID : modelInstanceListToQuery) {
            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                AttributeValue[] avals = getAttributeValue(attributesListToQuery);

                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }

        return attrResultByObject;
    }

    /**
     * Every slot answers its attribute: ObjectStatus is "1", any other name is unknown.
     */
    private AttributeValue[] getAttributeValue(String[] attributeList) {

        AttributeValue[] values = new AttributeValue[attributeList.length];

        boolean online = false;
        try {
            // The ping runs on every query, with no cached state between calls.
            online = new TCProviderPing(context).ping();
        } catch (IOException e) {
            // an unreachable connection is reported as offline
        }

        // Offline, all requested attributes fail with "Connection <name> is offline", ObjectStatus
        // included, rather than ObjectStatus being reported as "0".
        if (online == false)
            return AttributeValueBuilder.createFailedStatusResultList(attributeList,
                    "Connection " + getModelInstanceName() + " is offline");

        for (int i = 0; i < attributeList.length; i++) {
            values[i] = new AttributeValue();
            values[i].setAttrID(attributeList[i]);
            if ("ObjectStatus".equals(attributeList[i])) {
                values[i].setAttrValue("1");
            } else {
                values[i].setAttrException("unknown attribute name");
            }
        }

        return values;

    }

}

package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerSSLStatus;
import COM.activesw.api.client.BrokerServerClient;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.brokerprovider.attribute.BrokerAttributeValueUtil;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is used as the representation of the broker server in the CMP
 * model. The attributeResultByObject fetches the values of the various
 * attribute values of the server from broker.
 * 
 *
 */
public class BrokerServerModel {

    private BrokerMonitoringContext brokerContext;

    /**
     * Used both as the meta-model type and as the first segment of the instance ID, and matched by
     * BrokerModelInstance when dispatching by type; changing it changes every server instance ID.
     */
    public static final String MODELTYPE_BROKERSERVER = "com.zallador.brokerserver";
    public static final String MODELTYPE_BROKERHOST = "brokerhost";
    public static final String MODELTYPE_BROKERPORT = "brokerport";

    /**
     * These prefixes are public, static and not final, so reassigning one reroutes attribute IDs
     * for every instance. They are matched with startsWith and are case-sensitive, for example
     * "brokerserver.SSLStatus".
     */
    public static String SystemStatsPrefix = "brokerserver.systemstats";
    public static String ServerStatsPrefix = "brokerserver.serverstats";
    public static String SSLStatusStatsPrefix = "brokerserver.SSLStatus";
    public static String StorageStatusStatsPrefix = "brokerserver.storagestats";

    private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

    /**
     * This constructor creates an instance of the
     * {@link BrokerServerModel} . The instance has access to brokerContext.
     * 
     * @param context
     *            BrokerMonitoringContext To access a broker model.
     * 
     * @throws IllegalArgumentException
     *             Throws exception when no context is
     *             provided.
     */
    public BrokerServerModel(BrokerMonitoringContext context) throws ModelException {
        // The constructor throws IllegalArgumentException here, not the declared ModelException,
        // so callers catching only ModelException will not see it.
        if (null == context) {
            throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPBKRE0041"));
        }
        this.brokerContext = context;

    }

    /**
     * This method uses the Broker Monitoring Context to retrieve the Broker
     * Server model instance if it exists in the Broker Server/Registry.
     * 
     * @return BrokerServer model instance.
     * 
     * @throws ModelException
     *             Throws exception when called interface is
     *             not valid.
     * @throws MonitoringContextException
     *             Throws exception when the monitoring
     *             context is invalid.
     * 
     * @throws BrokerException
     *             Throws exception when invalid call to
     *             broker APIs are made.
     */
    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException, BrokerException {

        return createModelInstance();

    }

    /**
     * This method creates a model instance instance associated with a Broker.
     * 
     * @return ModelInstance instance of the BrokerServer.
     * @throws MonitoringContextException
     *             Throws exception when the context is not
     *             accessible
     * @throws BrokerException
     *             Throws exception when unable to access
     *             serverclient.
     */
    private ModelInstance createModelInstance() throws MonitoringContextException, BrokerException {
        // Each call builds a new instance, and the name and the properties each read host and port
        // from the server client again.
        ModelInstance brokerServerInstance = new ModelInstance();
        brokerServerInstance.setMetaModelType(MODELTYPE_BROKERSERVER);
        brokerServerInstance.setModelInstanceID(this.getModelInstanceID());
        brokerServerInstance.setModelName(this.getModelInstanceName());
        brokerServerInstance.setModelInstanceProperties(this.getModelInstanceProperties());
        return brokerServerInstance;
    }

    /**
     * This method gets the Model Instance Properties for Broker Server Model
     * Instance.
     * 
     * @return Properties holding the broker host and port.
     * @throws MonitoringContextException
     *             Throws exception when unable to access
     *             context
     * @throws BrokerException
     *             Throws exception when unable to access
     *             brokerclient
     */
    public Properties getModelInstanceProperties() throws MonitoringContextException, BrokerException {
        Properties brokerServerProperties = new Properties();
        // The context's existing server client is reused; one is created through the context only
        // when it has none.
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        brokerServerProperties.put("BrokerHost", serverClient.getHostName());
        // The port is turned into a String because Properties.getProperty returns null for values
        // that are not Strings.
        brokerServerProperties.put("BrokerPort", String.valueOf(serverClient.getActivePort()));
        return brokerServerProperties;
    }

    /**
     * This method gets a name for the Broker Server Model Instance.
     * 
     * @return Name of the Broker server model instance.
     * 
     * @throws MonitoringContextException
     *             Throws exception when unable to access the
     *             context
     * @throws BrokerException
     *             Throws exception when unable to access the
     *             context.
     */
    public String getModelInstanceName() throws MonitoringContextException, BrokerException {
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        // The name is "host:port"; for example host "bkr1" and port 6849 give "bkr1:6849".
        return serverClient.getHostName() + ":" + serverClient.getActivePort();
    }

    /**
     * This method generates Model Instance ID for the BrokerServer Model
     * Instance.
     * 
     * @return Broker Server Model Instance in the format of "
     *         com.zallador.brokerserver;instanceID;BrokerServer"
     * 
     */
    public String getModelInstanceID() {
        // The ID carries no host or port, only the context's instance ID; for example "default"
        // gives "com.zallador.brokerserver;default;BrokerServer".
        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_BROKERSERVER);
        instanceID.append(";");
        instanceID.append(brokerContext.getInstanceID());
        instanceID.append(";");
        instanceID.append("BrokerServer");

        return instanceID.toString();
    }

    /**
     * This method fetches the Attribute values in an array.
     * 
     * @param modelInstanceListToQuery
     *            ModelInstances for which Attribute Values are
     *            being queried
     * @param attributesListToQuery
     *            Attributes for which the values are being
     *            queried
     * 
     * @return Attribute Result by Object
     * @throws AttributeValueException
     *             Throws exception when Invalid model is
     *             invoked.
     * @throws MonitoringContextException
     *             Throws exception when context is invalid.
     */
    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery)
            throws AttributeValueException, MonitoringContextException {

        // Null arrays are rejected; empty arrays give an empty result.
        if (null == modelInstanceListToQuery) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0042"));
        }

        if (null == attributesListToQuery) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0043"));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        // IDs are not compared with getModelInstanceID: every non-null ID gets values from this
        // one server, and the server is queried again for each listed ID. Null IDs are skipped.
        for (String modelInstanceID : modelInstanceListToQuery) {
            if (null != modelInstanceID)
                attrResultByObject.addAttributeValueToResult(modelInstanceID, this.getAttributeValues(attributesListToQuery));
        }

        return attrResultByObject;

    }

    /**
     * This method gets the attribute values based on the attributes.
     * 
     * @param attributeList
     *            Attributes for which the values are being
     *            queried
     * 
     * @return All Attribute Values
     * @throws MonitoringContextException
     *             Throws exception when unable to access the
     *             context
     */

    public AttributeValue[] getAttributeValues(String[] attributeList) throws MonitoringContextException {
        // attributeList must not be null. Attributes are grouped by prefix so that each stats call
        // is made at most once per request. The result holds the ungrouped attributes first, in
        // request order, followed by the system, server, SSL and storage groups.
        ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();

        ArrayList<String> systemAttributes = new ArrayList<String>();
        ArrayList<String> serverAttributes = new ArrayList<String>();
        ArrayList<String> sslStatusAttributes = new ArrayList<String>();
        ArrayList<String> storageStatusAttributes = new ArrayList<String>();

        // Loop through all attributes and determine the type of attributes
        // such as System related attributes
        
        for (String attributeID : attributeList) {
            if (null != attributeID) {
            	
                // The first matching prefix wins, so the order of these checks matters whenever
                // one prefix starts with another.
                if (attributeID.startsWith(SystemStatsPrefix)) {
                    systemAttributes.add(attributeID);
                } else if (attributeID.startsWith(ServerStatsPrefix)) {
                	//Server related attributes
                    serverAttributes.add(attributeID);
                } else if (attributeID.startsWith(SSLStatusStatsPrefix)) {
                	//SSL status attributes
                    sslStatusAttributes.add(attributeID);
                } else if (attributeID.startsWith(StorageStatusStatsPrefix)) {
                	// Storage status attributes
                    storageStatusAttributes.add(attributeID);
                } else {
                    // Anything without a known prefix is resolved on its own, and unknown IDs
                    // still produce an entry.
                    attrValues.add(getAttributeValue(attributeID));
                }
            } //End of if

        }//End of for loop

        // Get System Attributes
        if (!systemAttributes.isEmpty())
            attrValues.addAll(getSystemAttributeValues(systemAttributes));

        // Get Server Attribute Values
        if (!serverAttributes.isEmpty())
            attrValues.addAll(getServerAttributeValues(serverAttributes));

        // Get SSL Attribute Values
        if (!sslStatusAttributes.isEmpty())
            attrValues.addAll(getSSLStatsAttributeValues(sslStatusAttributes));

        // Get Storage Attribute Values
        if (!storageStatusAttributes.isEmpty())
            attrValues.addAll(getStorageStatsAttributeValues(storageStatusAttributes));

        return attrValues.toArray(new AttributeValue[attrValues.size()]);

    }

    /**
     * This method gets the attribute value.
     * 
     * @param attributeID
     *            Attributes for which the Values are being
     *            queried
     * 
     * @return Attribute Value for the given attribute
     * @throws MonitoringContextException
     *             Throws exception when unable to access the
     *             context
     */
    private AttributeValue getAttributeValue(String attributeID) throws MonitoringContextException {
        // Never null when called from the loop above, which already skips null IDs.
        if (null == attributeID) {
            return null;
        }

        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeID);

        // A BrokerException is caught per attribute, so one failed read leaves the value null and
        // the message in the exception field without stopping the other attributes.
        try {
            if (attributeID.equals("brokerserver.HostName")) {
                attrValue.setAttrValue(serverClient.getHostName());
            } else if (attributeID.equals("brokerserver.VersionString")) {
                attrValue.setAttrValue(serverClient.getVersion());
            } else if (attributeID.equals("brokerserver.ProductVersion")) {
                // ProductVersion and VersionString both report the same getVersion value.
                attrValue.setAttrValue(serverClient.getVersion());
            } else if (attributeID.equals("brokerserver.Port")) {
                attrValue.setAttrValue(String.valueOf(serverClient.getActivePort()));
            } else {
                // Unknown IDs get an entry that carries only an error message, rather than being
                // dropped.
                attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0044"));
            }
        } catch (BrokerException e) {
            attrValue.setAttrValue(null);
            attrValue.setAttrException(e.getLocalizedMessage());
        }
        return attrValue;
    }

    /**
     * This method gets the attribute values based on the prefixes of the
     * attributes. This method gets the system attributes and populates the
     * attribute values.
     * 
     * @param attributes
     *            List of attributes for which the values are
     *            being queried
     * 
     * @return Attribute Values
     * @throws MonitoringContextException
     *             Throws exception when unable to access the
     *             context
     */
    private ArrayList<AttributeValue> getSystemAttributeValues(ArrayList<String> attributes)
            throws MonitoringContextException {
        // A single getUsageStats call serves the whole group; if it fails, every attribute in the
        // group gets the same error message and no value.
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();
        BrokerEvent statsEvent = null;
        try {
            statsEvent = serverClient.getUsageStats();
        } catch (BrokerException e) {
            return brokerAttrUtil.populateAttributeValues(attributes, null, e.getLocalizedMessage());
        }
        return brokerAttrUtil.populateAttributeValues(attributes, statsEvent);

    }

    /**
     * This method gets the attribute values based on the prefixes of the
     * attributes. This method gets the Server attributes and populates the
     * attribute values.
     * 
     * @param attributes
     *            List of attributes for which the values are
     *            being queried
     * 
     * @return Attribute Values
     * @throws MonitoringContextException
     *             Throws exception when unable to access the
     *             context
     */
    private ArrayList<AttributeValue> getServerAttributeValues(ArrayList<String> attributes)
            throws MonitoringContextException {
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();
        BrokerEvent statsEvent = null;
        try {
            // A single getStats call serves the whole server group, with the same failure handling
            // as the system group.
            statsEvent = serverClient.getStats();
        } catch (BrokerException e) {
            return brokerAttrUtil.populateAttributeValues(attributes, null, e.getLocalizedMessage());
        }
        return brokerAttrUtil.populateAttributeValues(attributes, statsEvent);

    }

    /**
     * This method gets the attribute values based on the prefixes of the
     * attributes. This method gets the storage attributes and populates the
     * attribute values.
     * 
     * @param attributes
     *            List of attributes for which the values are
     *            being queried
     * 
     * @return Attribute Values
     * @throws MonitoringContextException
     *             Throws exception when unable to access the
     *             context
     */
    private ArrayList<AttributeValue> getStorageStatsAttributeValues(ArrayList<String> attributes)
            throws MonitoringContextException {
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();
        BrokerEvent statsEvent = null;
        try {
            // Storage values are sums over sessions, so they are built by
            // populateStorageAttributeValues instead of the shared util.
            statsEvent = serverClient.getStorageStats();
        } catch (BrokerException e) {
            return brokerAttrUtil.populateAttributeValues(attributes, null, e.getLocalizedMessage());
        }
        return populateStorageAttributeValues(attributes, statsEvent);

    }

    /**
     * This method populates the storage attributes values.
     * 
     * @param attributes
     *            List of attributes for which the values are
     *            being queried
     * @param statsEvent
     *            BrokerEvent object from the serverclient
     * 
     * @return Attribute Values
     */
    private ArrayList<AttributeValue> populateStorageAttributeValues(ArrayList<String> attributes, BrokerEvent statsEvent) {
        ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();
        BrokerEvent[] sessions = null;
        long configReserved = 0;
        long configUsed = 0;
        long configMax = 0;
        long dataReserved = 0;
        long dataUsed = 0;
        long dataMax = 0;

        BrokerEvent[] dataStats = new BrokerEvent[0];
        BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();

        try {
            sessions = statsEvent.getStructSeqFieldAsEvents("sessions", 0, -1);

            // If there are sessions get config and data stats
            if (null != sessions) {

                // If there are configuration stats, the first session holds them
                if (sessions.length > 1) {
                    BrokerEvent[] configStats = sessions[0].getStructSeqFieldAsEvents("stats", 0, -1);
                    for (int i = 0; i < configStats.length; i++) {
                        // The totals are in kbytes, summed over all stats entries; for example,
                        // entries with max 1024 and 2048 give configMax 3072. They are kept as
                        // long so large stores do not overflow int.
                        configMax = configMax + configStats[i].getLongField("max_kbytes_available");
                        configReserved = configReserved
                                + configStats[i].getLongField("current_kbytes_reserved");
                        configUsed = configUsed
                                + configStats[i].getLongField("current_kbytes_inuse");
                    }
                    dataStats = sessions[1].getStructSeqFieldAsEvents("stats", 0, -1);
                }

                if (sessions.length == 1) {

                    dataStats = sessions[0].getStructSeqFieldAsEvents("stats", 0, -1);

                }

                // The data totals are summed the same way as the config totals.
                for (int i = 0; i < dataStats.length; i++) {
                    dataMax = dataMax + dataStats[i].getLongField("max_kbytes_available");
                    dataReserved = dataReserved
                            + dataStats[i].getLongField("current_kbytes_reserved");
                    dataUsed = dataUsed + dataStats[i].getLongField("current_kbytes_inuse");
                }

            }
        } catch (BrokerException e) {
            // A BrokerException at any point discards the partial sums, and every requested
            // attribute gets the error message instead.
            return brokerAttrUtil.populateAttributeValues(attributes, null, e.getLocalizedMessage());
        }

        for (String attributeName : attributes) {
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributeName);
            String realAttributeName = attributeName;
            // Only the text after the last dot is matched; for example
            // "brokerserver.storagestats.dataCurrentKbytesInuse" gives "dataCurrentKbytesInuse". A
            // name with no dot, or whose only dot is at index 0, is matched whole.
            int index = attributeName.lastIndexOf(".");
            if (index > 0)
                realAttributeName = attributeName.substring(index + 1);
            if (realAttributeName.equals("sessions")) {
                // Reports the number of sessions returned, including any beyond the second that
                // were not summed.
                attrValue.setAttrValue(String.valueOf(null == sessions ? 0 : sessions.length));
            } else if (realAttributeName.equals("dataMaxKbytesAvailable")) {
                attrValue.setAttrValue(String.valueOf(dataMax));
            } else if (realAttributeName.equals("dataCurrentKbytesReserved")) {
                attrValue.setAttrValue(String.valueOf(dataReserved));
            } else if (realAttributeName.equals("dataCurrentKbytesInuse")) {
                attrValue.setAttrValue(String.valueOf(dataUsed));
            } else if (realAttributeName.equals("configMaxKbytesAvailable")) {
                attrValue.setAttrValue(String.valueOf(configMax));
            } else if (realAttributeName.equals("configCurrentKbytesReserved")) {
                attrValue.setAttrValue(String.valueOf(configReserved));
            } else if (realAttributeName.equals("configCurrentKbytesInuse")) {
                attrValue.setAttrValue(String.valueOf(configUsed));
            }
            // An unmatched name is still added, with its ID but neither a value nor an error
            // message, unlike the SSL path, which sets an error.
            attrValues.add(attrValue);
        }

        return attrValues;

    }

    /**
     * This method gets the SSL status values of the Broker Server.
     * 
     * @param attributes
     *            The list of attributes for which the values
     *            are being queried
     * 
     * @return Attribute List Values of SSL Attribute List
     * @throws MonitoringContextException
     *             Throws exception when monitoring context is
     *             invalid.
     */
    private ArrayList<AttributeValue> getSSLStatsAttributeValues(ArrayList<String> attributes)
            throws MonitoringContextException {
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();
        BrokerAttributeValueUtil brokerAttrUtil = new BrokerAttributeValueUtil();
        BrokerSSLStatus sslStatusEvent = null;
        try {
            // A single getSSLStatus call serves all the SSL attributes, whose values are read from
            // its public fields.
            sslStatusEvent = serverClient.getSSLStatus();

            for (String attrID : attributes) {
                AttributeValue attrValue = new AttributeValue();
                attrValue.setAttrID(attrID);
                String realAttributeName = attrID;
                int index = attrID.lastIndexOf(".");
                if (index > 0)
                    realAttributeName = attrID.substring(index + 1);

                if (realAttributeName.equals("status")) {
                    attrValue.setAttrValue(String.valueOf(sslStatusEvent.status));
                } else if (realAttributeName.equals("encryption_level")) {
                    attrValue.setAttrValue(String.valueOf(sslStatusEvent.level));
                } else if (realAttributeName.equals("error_string")) {
                    attrValue.setAttrValue(String.valueOf(sslStatusEvent.error_string));
                } else {

                    // Unknown SSL attribute names get an entry that carries the error message.
                    attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0045"));
                }
                attrValues.add(attrValue);
            }
        } catch (BrokerException e) {
            // A failure discards any entries already built, and every SSL attribute gets the error
            // message instead.
            return brokerAttrUtil.populateAttributeValues(attributes, null, e.getLocalizedMessage());
        }
        return attrValues;

    }

}

package com.zallador.cmp.brokerprovider.model;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInfo;
import COM.activesw.api.client.BrokerServerClient;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

/**
 * This class will provide functionality to get Model instances for the Broker
 * Territory Models according to API provided by the CMP Model Interface. The
 * model instance will include the Name of all the Broker Territories. It will
 * not provide any Attribute information, but it will default to have all
 * attributes non-retrievalable instead of throwing an Exception. This allows
 * users to still be able to query other Model instances.
 * 
 *
 */
public class BrokerTerritoryModel {
    private BrokerMonitoringContext brokerContext;
    /**
     * Used as the meta-model type, as the ID prefix, and for type dispatch in BrokerModelInstance.
     */
    public static final String MODELTYPE = "com.zallador.brokerterritory";
    private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

    /**
     * This constructor constructs a new instance of
     * {@link BrokerTerritoryModel}.
     * 
     * @param context
     *            {@link BrokerMonitoringContext} to use for
     *            accessing the broker
     * @throws ModelException
     *             Throws exception when no parameters are
     *             provided.
     */
    public BrokerTerritoryModel(BrokerMonitoringContext context) throws ModelException {
        if (null == context) {
            throw new ModelException(messageFormatter.getFormattedMessage("CMPBKRE0046"));
        }
        this.brokerContext = context;

    }

    /**
     * This method returns the Model Instances of the territories of all brokers
     * on the Broker Server that belong to a territory.
     * 
     * @return Territory Model Instances.
     * @throws MonitoringContextException
     *             Throws exception in case of invalid
     *             monitoring context.
     * @throws BrokerException
     *             Throws exception when unable to reach broker.
     */
    public ModelInstance[] getModelInstance() throws MonitoringContextException, BrokerException {

        ArrayList<ModelInstance> brokerTerritoryInstances = new ArrayList<ModelInstance>();
        BrokerServerClient serverClient = brokerContext.getBrokerServerClient();
        if (null == serverClient) {
            serverClient = brokerContext.createAndSetServerClient();
        }
        // If the server reports no broker array, an empty result is returned rather than null.
        BrokerInfo[] brokerInfoArray = serverClient.getBrokers();
        if (null == brokerInfoArray) {
            return new ModelInstance[0];
        }

        HashSet<String> territoryNames = new HashSet<String>();
        for (BrokerInfo brokerInfo : brokerInfoArray) {

            // Brokers with a null or empty territory name are not part of a territory and produce
            // no instance; a territory of several brokers gives one instance, at its first broker.
            if (null != brokerInfo.territory_name && !brokerInfo.territory_name.isEmpty()
                    && territoryNames.add(brokerInfo.territory_name)) {
                // The admin client is fetched by broker name and created through the context when
                // absent; a BrokerException here aborts the whole listing.
                BrokerAdminClient adminClient = brokerContext.getBrokerAdminClient(brokerInfo.broker_name);
                if (null == adminClient) {
                    adminClient = brokerContext.createAndSetBrokerClient(brokerInfo.broker_name);
                }

                ModelInstance brokerTerritoryModelInstance = new ModelInstance();
                brokerTerritoryModelInstance.setMetaModelType(MODELTYPE);
                brokerTerritoryModelInstance.setModelInstanceID(this.getModelInstanceID(brokerInfo.territory_name));
                brokerTerritoryModelInstance.setModelName(getModelInstanceName(brokerInfo.territory_name));
                // Territory instances always carry empty properties.
                brokerTerritoryModelInstance.setModelInstanceProperties(getModelInstanceProperties());
                brokerTerritoryInstances.add(brokerTerritoryModelInstance);
            }

        }

        return brokerTerritoryInstances.toArray(new ModelInstance[brokerTerritoryInstances.size()]);

    }

    /**
     * This method gets the Broker Territory Model Instance properties.
     * 
     * @return empty Properties of the Broker Territory Model Instance.
     */
    private Properties getModelInstanceProperties() {
        return new Properties();
    }

    /**
     * This method returns a name for the Broker Territory model instances.
     * 
     * @param territoryName
     *            Name of the Territory
     * 
     * @return name of the Broker Territory Model Instance.
     */
    public String getModelInstanceName(String territoryName) {
        // The territory name is used unchanged as the model name.
        return territoryName;
    }

    /**
     * This method generates Model Instance ID for the BrokerTerritory Model
     * Instance.
     * 
     * @param territoryName
     *            Name of the Territory
     * 
     * @return Broker Territory Model Instance ID in the format of "
     *         com.zallador.brokerterritory;name=territoryName", or null
     *         when no territory name is given
     */
    public String getModelInstanceID(String territoryName) {
        // Null or empty names give a null ID. For example "T1" gives
        // "com.zallador.brokerterritory;name=T1"; the name is not escaped, so ";" or "=" in it
        // appear as they are.
        if (null != territoryName && !territoryName.isEmpty()) {
            StringBuilder instanceID = new StringBuilder();
            instanceID.append(MODELTYPE);
            instanceID.append(";");
            instanceID.append("name");
            instanceID.append("=");
            instanceID.append(getModelInstanceName(territoryName));
            return instanceID.toString();
        }

        return null;
    }

    /**
     * This method fetches the attribute values in an array. It returns a list of
     * attributes for the model instances.
     * 
     * @param modelInstanceListToQuery
     *            ModelInstances for which Attribute Values are
     *            being queried
     * @param attributesListToQuery
     *            Attributes for which the values are being *
     *            queried
     * 
     * @return Attribute Result by Object.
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
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0047"));
        }

        if (null == attributesListToQuery) {
            throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPBKRE0048"));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();

        // IDs are not checked against existing territories; every non-null ID gets an entry, and
        // null IDs are skipped.
        for (String modelInstanceID : modelInstanceListToQuery) {
            if (null != modelInstanceID) {
                attrResultByObject.addAttributeValueToResult(modelInstanceID, this.getAttributeValues(modelInstanceID,
                        attributesListToQuery));

            }
        }

        return attrResultByObject;

    }

    /**
     * This method returns an Attribute Value for each non-null Attribute ID of
     * the given model instance.
     * 
     * @param modelInstanceID
     *            ModelInstances for which Attribute Values are
     *            being queried
     * @param attributeList
     *            Attributes for which the values are being *
     *            queried
     * 
     * @return Attribute Values
     * @throws MonitoringContextException
     *             Throws exception when the context is not
     *             available.
     */
    public AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributeList)
            throws MonitoringContextException {
        ArrayList<AttributeValue> attrValues = new ArrayList<AttributeValue>();
        // getAttributeValue does not read the territory name, so passing null here changes no
        // result.
        String territoryName = null;
        for (String attributeID : attributeList) {
            if (null != attributeID) {
                attrValues.add(getAttributeValue(territoryName, attributeID));
            }
        }

        return attrValues.toArray(new AttributeValue[attrValues.size()]);

    }

    /**
     * The private method getAttributeValue(String, attribute) returns an
     * AttributeValue without a value, carrying the not-retrievable error
     * message in the attrException.
     * 
     * 
     * @param territoryName
     *            territoryName for which attribute values are
     *            required
     * @param attributeID
     *            AttributeID to be queried for
     * 
     * @return Attribute Value pair.
     */
    private AttributeValue getAttributeValue(String territoryName, String attributeID) {

        // This never throws and never returns a value, so a query that mixes models still returns
        // results for the others; every attribute gets the not-retrievable message.
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeID);
        attrValue.setAttrValue(null);
        attrValue.setAttrException(messageFormatter.getFormattedMessage("CMPBKRE0049"));
        return attrValue;
    }

}

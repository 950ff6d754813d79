/*
 * Represents one event type information MBean as a monitored model instance and reads its
 * attributes over the context's MBean server connection. The instance ID joins the model type, the
 * context's instance ID and the MBean's key list with ';', and createFromId takes the text after
 * the last ';' to rebuild the object. getAttributeValues keeps only the queried IDs that equal
 * that ID, then fetches each requested attribute in turn. Failures become per-attribute errors, so
 * one bad attribute does not stop the rest.
 */
package com.zallador.cmp.desprovider.model;

import com.zallador.cmp.desprovider.DESErrorKeys;
import com.zallador.cmp.desprovider.ResourceMessageFormatter;
import com.zallador.cmp.desprovider.context.DESInputContext;
import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.Properties;

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESEventTypeInfoModel {

    private static final Logger LOG = LogManager.getLogger(DESEventTypeInfoModel.class);
    /**
     * Used both as the metamodel type and as the first segment of every instance ID built here.
     */
    public static final String MODELTYPE_EVENTTYPEINFO = "com.zallador.des.jmx.eventtypeinfo";
    private DESMonitoringContext monitoringContext;
    /**
     * Key-property list of the MBean's canonical ObjectName as passed by DESModelInstance, e.g.
     * "name=A,type=Information". It serves as the model name, as a property and as the last ID
     * segment.
     */
    private String info;

    public DESEventTypeInfoModel(DESMonitoringContext context, String info) {
        this.monitoringContext = context;
        this.info = info;
    }

    public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
        return createModelInstance();
    }

    private ModelInstance createModelInstance() throws MonitoringContextException {
        ModelInstance modelInstance = new ModelInstance();
        modelInstance.setMetaModelType(MODELTYPE_EVENTTYPEINFO);
        modelInstance.setModelInstanceID(getModelInstanceID());
        modelInstance.setModelName(getModelInstanceName());
        modelInstance.setModelInstanceProperties(getModelInstanceProperties());
        return modelInstance;
    }

    /**
     * Example: context ID "ctx1" and info "name=A,type=Information" give
     * "com.zallador.des.jmx.eventtypeinfo;ctx1;name=A,type=Information".
     */
    public String getModelInstanceID() {

        StringBuilder instanceID = new StringBuilder();
        instanceID.append(MODELTYPE_EVENTTYPEINFO);
        instanceID.append(";");
        instanceID.append(monitoringContext.getInstanceID());
        instanceID.append(";");
        instanceID.append(info);

        return instanceID.toString();
    }

    public String getModelInstanceName() throws MonitoringContextException {
        return info;
    }

    public Properties getModelInstanceProperties() throws MonitoringContextException {
        Properties properties = new Properties();
        DESInputContext inputContext = monitoringContext.getInputToContext();
        properties.put("JMXHost", inputContext.getHostName());
        // The port is converted to a String because Properties.getProperty returns null for values
        // that are not Strings.
        properties.put("JMXPort", String.valueOf(inputContext.getPort()));
        properties.put("EventTypeInfo", info);
        return properties;
    }

    /**
     * Everything after the last ';' becomes the name, so the rebuilt ID matches only when the name
     * has no ';'. An ID with no ';' is used whole, since lastIndexOf gives -1 and substring then
     * starts at 0.
     */
    public static DESEventTypeInfoModel createFromId(DESMonitoringContext context, String instanceId) {
        String instanceName = instanceId.substring(instanceId.lastIndexOf(";")+1);
        return new DESEventTypeInfoModel(context, instanceName);
    }

    public AttributeResultByObject getAttributeValues(String[] modelInstanceListToQuery, String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
        if (modelInstanceListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0037));
        }
        if (attributesListToQuery == null) {
            throw new AttributeValueException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0038));
        }
        AttributeResultByObject attrResultByObject = new AttributeResultByObject();
        // IDs that are null or belong to another instance are skipped, so an empty result means
        // none matched. An ID listed twice is looked up twice.
        for (String modelInstanceID : modelInstanceListToQuery) {

            if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
                AttributeValue[] avals = getAttributeValues(modelInstanceID, attributesListToQuery);
                attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
            }
        }
        return attrResultByObject;
    }

    protected AttributeValue[] getAttributeValues(String modelInstanceId, String[] attributesList) throws MonitoringContextException, AttributeValueException {
        // The result array keeps the order of attributesList. Each slot gets the value from
        // getAttributeValue or, if that throws, a value holding only the attribute ID and the
        // exception text.
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];
        for (int count = 0; count < attributesList.length; count++) {
            AttributeValue attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                attrValues[count] = getAttributeValue(modelInstanceId, attributesList[count]);
            } catch (Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    protected AttributeValue getAttributeValue(String modelInstanceId, String attributeName) throws MonitoringContextException {
        MBeanServerConnection mBeanServer = null;
        try {
            // A connection failure surfaces as a MonitoringContextException carrying only the
            // message, which the caller records as that attribute's error.
            mBeanServer = monitoringContext.getOrCreateMBeanServer();
        } catch (Exception e) {
            throw new MonitoringContextException(e.getMessage());
        }
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);

        // A null connection yields a value with no data and a fixed error text instead of an
        // exception.
        if (mBeanServer == null) {
            attrValue.setAttrValue(null);
            attrValue.setAttrException("No mBean server connection.");
            return attrValue;
        }

        switch (attributeName) {

            // ObjectStatus is "1" whenever a connection exists; the MBean itself is not queried.
            case "ObjectStatus":
                attrValue.setAttrValue("1");
                break;
            // "Persistent" maps to "1" and any other value to "2". A failed read leaves the value
            // null and stores the exception message.
            case "deliveryMode":
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                    if ("Persistent".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else {
                        attrValue.setAttrValue("2");
                    }
                } catch (Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;
            // Other names are read straight from the MBean and returned as text. A failed read
            // gives an empty string rather than null, plus the exception message.
            default:
                try {
                    Object attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceId), attributeName);
                    attrValue.setAttrValue(attr.toString());
                } catch (Exception e) {
                    attrValue.setAttrValue("");
                    attrValue.setAttrException(e.getMessage());
                }
                break;
        }
        return attrValue;
    }
}

/*
 * Shared base for the event routing model classes. It holds the monitoring context and turns the
 * requested attribute names for one model instance into AttributeValue results read over a JMX
 * MBeanServerConnection. getAttributeValues walks the name list and calls getAttributeValue once
 * per name. getAttributeValue asks the context for the connection each time, finds the MBean
 * through ModelDefines.getObjectName(modelInstanceID), and maps the raw JMX values to numeric
 * string codes or plain text. The IP service and in-memory queue models call getAttributeValues
 * only after an ID in the request matches their own instance ID exactly.
 */
package com.zallador.cmp.eventroutingprovider.model;

import com.zallador.cmp.eventroutingprovider.EventRoutingErrorKeys;
import com.zallador.cmp.eventroutingprovider.ResourceMessageFormatter;
import com.zallador.cmp.eventroutingprovider.context.EventRoutingMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;

import java.time.Duration;
import java.time.Instant;

import javax.management.MBeanServerConnection;

public class EventRoutingModelCommon {

    /**
     * Private to this base, so subclasses that need the context keep their own reference to the
     * same object.
     */
    private EventRoutingMonitoringContext monitoringContext;

    /**
     * This method creates a new instance of eventrouting.
     *
     * @param monitoringContext
     */
    EventRoutingModelCommon(EventRoutingMonitoringContext monitoringContext){
        // Rejects a missing context at construction, so later attribute reads never have to check
        // it for null.
        if (monitoringContext == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0007));
        }
        this.monitoringContext = monitoringContext;
    }

    /**
     * Method is used to get attribute values.
     *     
     * @param modelInstanceID - Model instance ID.
     * @param attributesList - List of attributes set for a model instance.
     * @return AttributeValue[] - List of attributes.
     * @throws MonitoringContextException
     * @throws AttributeValueException
     */
    protected AttributeValue[] getAttributeValues(String modelInstanceID, String[] attributesList)
                                                                                                  throws MonitoringContextException,
                                                                                                  AttributeValueException {
        // The result has the same length and order as attributesList, so index i answers the i-th
        // requested name; an empty list gives an empty array.
        AttributeValue[] attrValues = new AttributeValue[attributesList.length];
        AttributeValue attrValue = null;
        for(int count = 0; count < attributesList.length; count++) {
            // Fallback value built before the lookup and used only if getAttributeValue throws;
            // for example, a MonitoringContextException from a failed connection is stored as
            // exception text, so one bad name does not stop the remaining names.
            attrValue = new AttributeValue();
            attrValue.setAttrID(attributesList[count]);
            try {
                attrValues[count] = getAttributeValue(modelInstanceID, attributesList[count]);
            } catch(Exception ex) {
                attrValue.setAttrException(ex.toString());
                attrValues[count] = attrValue;
            }
        }
        return attrValues;
    }

    /**
     * Method is used to get attribute values specific to Event Routing.
     *     
     * @param modelInstanceID - Model instance ID.
     * @param attributeName - Name of the attribute.
     * @return AttributeValue - Attribute Value.
     * @throws MonitoringContextException
     */
    protected AttributeValue getAttributeValue(String modelInstanceID, String attributeName)
                                                                                            throws MonitoringContextException {
        MBeanServerConnection mBeanServer = null;
        try {
            // Any failure while obtaining the connection is rethrown as MonitoringContextException
            // carrying only the original message; getAttributeValues then turns it into a
            // per-attribute exception entry.
            mBeanServer = monitoringContext.getOrCreateMBeanServer();
        } catch(Exception e) {
            throw new MonitoringContextException(e.getMessage());
        }
        AttributeValue attrValue = new AttributeValue();
        attrValue.setAttrID(attributeName);
        // With no connection, the attribute gets a null value plus an explanatory exception text,
        // and no MBean lookup is attempted.
        if(mBeanServer == null) {
            attrValue.setAttrValue(null);
            attrValue.setAttrException("No mBean server connection.");
            return attrValue;
        }
        Object attr = null;
        // Most cases use "0" to mean the read failed, so every successful mapping below starts its
        // codes at "1".
        switch(attributeName) {

            // Binary status: "Green" gives "1" and any other status gives "0". A null status makes
            // toString throw, which the catch also reports as "0" with the message.
            case "ObjectStatus":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    "status");
                    if("Green".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else {
                        attrValue.setAttrValue("0");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Three-level mapping of the MBean "status" attribute, with "0" kept for read
            // failures; for example, "Yellow" gives "2" and "Red" gives "3".
            case "ServiceStatus":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    "status");
                    if("Green".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else if("Yellow".equals(attr.toString())) {
                        attrValue.setAttrValue("2");
                    } else {
                        attrValue.setAttrValue("3");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Reads the same "status" attribute and uses the same mapping as ServiceStatus; only
            // the requested attribute name differs.
            case "QueueStatus":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    "status");
                    if("Green".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else if("Yellow".equals(attr.toString())) {
                        attrValue.setAttrValue("2");
                    } else {
                        attrValue.setAttrValue("3");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Reads the MBean attribute named "reliability": "Reliable" gives "1", "Best-effort"
            // gives "2", any other text gives "3", and a failed read gives "0".
            case "reliability":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    attributeName);
                    if("Reliable".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else if("Best-effort".equals(attr.toString())) {
                        attrValue.setAttrValue("2");
                    } else {
                        attrValue.setAttrValue("3");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Four usage codes from "1" to "4", where "4" covers any unlisted text, and "0" means
            // the read failed.
            case "usage":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    attributeName);
                    if("Source only".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else if("Destination only".equals(attr.toString())) {
                        attrValue.setAttrValue("2");
                    } else if("Source and Destination".equals(attr.toString())) {
                        attrValue.setAttrValue("3");
                    } else {
                        attrValue.setAttrValue("4");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Counter attributes are passed through as text, for example 42 becomes "42". On
            // failure the value is null rather than "0", so a failed read stays distinct from a
            // zero count.
            case "sentEvents":
            case "acknowledgedSentEvents":
            case "receivedEvents":
            case "activeDurableSubscribersCount":
            case "inactiveDurableSubscribersCount":
            case "nonDurableSubscribersCount":
            case "regularDeliveryInterruptionsCount":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    attributeName);
                    if(attr != null && !attr.toString().isEmpty()) {
                        attrValue.setAttrValue(attr.toString());
                    } else {
                        attrValue.setAttrValue("0");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Compares the text form with "true", so Boolean.TRUE gives "1"; false, any other
            // value, or a failed read gives "0".
            case "connected":
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    attributeName);
                    if("true".equals(attr.toString())) {
                        attrValue.setAttrValue("1");
                    } else {
                        attrValue.setAttrValue("0");
                    }
                } catch(Exception e) {
                    attrValue.setAttrValue("0");
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Derives a duration in milliseconds from three Instant attributes on the same MBean.
            case "failedDurationTime":
                try {
                    Object failedTime = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                                 "lastFailedAcknowledgementTime");
                    Object completedTime = mBeanServer
                                                      .getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                                    "lastCompletedAcknowledgementTime");
                    String value = null;
                    // When no acknowledgement has ever failed, the duration is "0".
                    if(failedTime == null) {
                        value = "0";
                    } else if(completedTime == null) {
                        Object connectTime = mBeanServer
                                                        .getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                                      "connectTime");
                        if(connectTime != null) {
                            // The casts expect java.time.Instant values; any other type throws
                            // ClassCastException, which the catch turns into a null value with the
                            // message.
                            value = String.valueOf(Duration.between((Instant)connectTime,
                                                                    (Instant)failedTime)
                                                           .toMillis());
                        } else {
                            value = "0";
                        }
                    } else {
                        if(completedTime != null) {
                            // The span runs from the last completed acknowledgement to the last
                            // failed one; for example, completion at t and failure at t+2s give
                            // "2000".
                            long time = Duration.between((Instant)completedTime,
                                                         (Instant)failedTime)
                                                .toMillis();
                            // A failure at or before the last completion gives zero or a negative
                            // span, which is reported as "0"; for example, completion at t+3s and
                            // failure at t+1s give "0".
                            if(time > 0) {
                                value = String.valueOf(time);
                            } else {
                                value = "0";
                            }
                        } else {
                            value = "0";
                        }
                    }
                    attrValue.setAttrValue(value);
                } catch(Exception e) {
                    attrValue.setAttrValue(null);
                    attrValue.setAttrException(e.getMessage());
                }
                break;

            // Any other name is read directly from the MBean attribute of that name and returned
            // as text.
            default:
                try {
                    attr = mBeanServer.getAttribute(ModelDefines.getObjectName(modelInstanceID),
                                                    attributeName);
                    attrValue.setAttrValue(attr.toString());
                } catch(Exception e) {
                    // On failure, including a null attribute whose toString throws, the value is
                    // an empty string rather than null or "0".
                    attrValue.setAttrValue("");
                    attrValue.setAttrException(e.getMessage());
                }
                break;
        }
        return attrValue;
    }

}

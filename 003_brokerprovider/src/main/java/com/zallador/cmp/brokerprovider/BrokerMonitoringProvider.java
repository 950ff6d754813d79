/*
 * Adapts the generic monitoring provider interface to a message broker. createMonitoringContext
 * checks the input object and builds a BrokerMonitoringContext from it, and callers pass that
 * context to every later call. Each query method checks that context, casts it, and hands the work
 * to a new helper object: BrokerPing, BrokerMetaModel, BrokerModelInstance or
 * BrokerAttributeValues. Checked exceptions from the check and from the helper are wrapped into
 * the exception type that the interface method declares. destroyMonitoringContext releases the
 * broker clients held by the context.
 */
package com.zallador.cmp.brokerprovider;

import COM.activesw.api.client.BrokerException;

import com.zallador.cmp.brokerprovider.attribute.BrokerAttributeValues;
import com.zallador.cmp.brokerprovider.context.BrokerInputContext;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.brokerprovider.metamodel.BrokerMetaModel;
import com.zallador.cmp.brokerprovider.model.BrokerModelInstance;
import com.zallador.cmp.brokerprovider.ping.BrokerPing;
import com.zallador.cmp.provider.MonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.ping.PingException;

public class BrokerMonitoringProvider implements MonitoringProvider {

   
    /**
     * Error text for the ids below is looked up through this formatter; its resource bundle is
     * held statically, so every formatter instance shares it.
     */
    private ResourceMessageFormatter messageFormatter =  new ResourceMessageFormatter();

    @Override
    public MonitoringContext createMonitoringContext(Object contextInputObject)
            throws MonitoringContextException {
        // Validation runs before the cast, so the cast below cannot fail and the new context
        // always gets a non-empty host and a positive port.
        validateInputContext(contextInputObject);

        return new BrokerMonitoringContext((BrokerInputContext) contextInputObject);
    }

    @Override
    public void destroyMonitoringContext(MonitoringContext monContext)
            throws MonitoringContextException {
        if (monContext == null) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0006"));
        }

        if (!(monContext instanceof BrokerMonitoringContext)) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0007"));
        }
        // The same null and type checks as validateBrokerMonitoringContext, but with their own
        // message ids, are repeated above so teardown reports its own errors.
        BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monContext;
        // Teardown order is server client, then all broker clients, then the monitor client; each
        // call acts on the context that this object holds.
        brokerMonContext.destroyBrokerServerClient();
        brokerMonContext.destroyAllBrokerClients();
        brokerMonContext.destroyBrokerMonitorClient();
    }

    @Override
    public boolean ping(MonitoringContext monitoringContext) throws PingException {
        try {
            validateBrokerMonitoringContext(monitoringContext);
        } catch (MonitoringContextException e) {
            // Wrapping keeps the interface contract, so callers of ping only ever see
            // PingException.
            throw new PingException(e);
        }
 
        BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monitoringContext;

        // A new BrokerPing is built for each call, so this provider keeps no ping state of its own
        // between calls.
        BrokerPing brokerPing = new BrokerPing();

        return brokerPing.ping(brokerMonContext);
    }

    @Override
    public Long getPingTime(MonitoringContext monitoringContext)
            throws PingException {
        // The boolean result of ping is ignored: a ping returning false still leads to reading the
        // time. Only an exception from ping skips the read.
        ping(monitoringContext);
        // The time comes from the ping object stored on the context, not from the BrokerPing used
        // above.
        return monitoringContext.getPingObject().getPingTime();
    }

    @Override
    public MetaModel getMetaModel(MonitoringContext monitoringContext)
            throws MetaModelException {

        try {
            validateBrokerMonitoringContext(monitoringContext);
        } catch (MonitoringContextException e) {

            throw new MetaModelException(e);
        }

        BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monitoringContext;

        // A new metamodel builder is made for each request from the validated context; nothing is
        // cached here.
        BrokerMetaModel metaModel = new BrokerMetaModel(brokerMonContext);

        return metaModel.getMetaModel();

    }

    @Override
    public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID)
            throws MetaModelException {

        // The type id is checked before the full metamodel is fetched, so a null or empty id fails
        // without any broker work.
        if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
            throw new MetaModelException(messageFormatter.getFormattedMessage("CMPBKRE0008"));
        }

        // The whole metamodel is built and then narrowed to one type, so this costs as much as the
        // no-argument overload.
        MetaModel metaModel = getMetaModel(monitoringContext);
        // A null metamodel becomes a null result rather than an exception.
        if (metaModel == null) {
            return null;
        }
        return metaModel.getMetaModelType(metaModelTypeID);
    }

    @Override
    public ManagedModel getModelInstances(MonitoringContext monitoringContext)
            throws ModelException {
        try {
            validateBrokerMonitoringContext(monitoringContext);
        } catch (MonitoringContextException e) {
            throw new ModelException(e);
        }

        // Both the BrokerModelInstance constructor and the lookup can throw; every such exception
        // is wrapped into ModelException.
        try {

            BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monitoringContext;

            BrokerModelInstance brokerModelInstance = new BrokerModelInstance(brokerMonContext);

            return brokerModelInstance.getModelInstances();
        } catch (MonitoringContextException e) {

            throw new ModelException(e);
        } catch (BrokerException e) {

            throw new ModelException(e);
        }
    }

    @Override
    public ModelInstance[] getModelInstances(MonitoringContext monitoringContext, String metaModelTypeID)
            throws ModelException {

        try {
            validateBrokerMonitoringContext(monitoringContext);
        } catch (MonitoringContextException e) {
            throw new ModelException(e);
        }
        try {

            BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monitoringContext;

            BrokerModelInstance brokerModelInstance = new BrokerModelInstance(brokerMonContext);

            // The type id is passed on unchecked; any handling of a null or unknown id is left to
            // BrokerModelInstance.
            return brokerModelInstance.getModelInstances(metaModelTypeID);
        } catch (MonitoringContextException e) {

            throw new ModelException(e);
        } catch (BrokerException e) {
            throw new ModelException(e);
        }
    }

    @Override
    public AttributeResult getAttributeValues(MonitoringContext monitoringContext,
            AttributeQuery attributeQuery) throws AttributeValueException {
        try {
            validateBrokerMonitoringContext(monitoringContext);
        } catch (MonitoringContextException e) {

            throw new AttributeValueException(e);
        }

        try {

            BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monitoringContext;

            // An AttributeValueException thrown by BrokerAttributeValues, for example for an
            // unknown model type, is already the declared type and passes through unwrapped.
            BrokerAttributeValues brokerAttributeValues = new BrokerAttributeValues(
                    brokerMonContext);

            return brokerAttributeValues.getAttributeValues(attributeQuery);
        } catch (MonitoringContextException e) {

            throw new AttributeValueException(e);
        } catch (ModelException e) {

            throw new AttributeValueException(e);
        }
    }

    @Override
    public AttributeValue getAttributeValue(MonitoringContext monitoringContext,
            String metaModelTypeID, String modelInstanceID, String attributeID)
            throws AttributeValueException {
        try {
            validateBrokerMonitoringContext(monitoringContext);
        } catch (MonitoringContextException e) {

            throw new AttributeValueException(e);
        }

        try {
            BrokerMonitoringContext brokerMonContext = (BrokerMonitoringContext) monitoringContext;

            BrokerAttributeValues brokerAttributeValues = new BrokerAttributeValues(
                    brokerMonContext);

            // A single-attribute lookup that goes through the same batch path, inside
            // BrokerAttributeValues, as getAttributeValues above.
            return brokerAttributeValues.getAttributeValues(metaModelTypeID, modelInstanceID,
                    attributeID);
        } catch (ModelException e) {
            throw new AttributeValueException(e);
        } catch (MonitoringContextException e) {
            throw new AttributeValueException(e);
        }
    }

    /**
     * Shared guard for every query method: it rejects null and any context not made by this
     * provider. It throws MonitoringContextException, which each caller converts.
     */
    private void validateBrokerMonitoringContext(
            MonitoringContext monContext)
            throws MonitoringContextException {

        if (monContext == null) {

            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0009"));
        }

        if (!(monContext instanceof BrokerMonitoringContext)) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0010"));
        }
    }

    /**
     * Checks run in a fixed order: null, type, host, port. The first failure decides the message,
     * so a null host with port 0 reports only the host error (CMPBKRE0013).
     */
    public void validateInputContext(Object contextInputObject)
            throws MonitoringContextException {

        if (contextInputObject == null) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0011"));
        }

        if (!(contextInputObject instanceof BrokerInputContext)) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0012"));
        }

        BrokerInputContext bkr_inputContext = (BrokerInputContext) contextInputObject;
        String host = bkr_inputContext.getHost();
        if (host == null || host.isEmpty()) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0013"));
        }
        // Only ports of 1 or more pass; for example, port 0 or -1 raises CMPBKRE0014.
        long port = bkr_inputContext.getPort();
        if (port <= 0) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPBKRE0014"));
        }

    }



}

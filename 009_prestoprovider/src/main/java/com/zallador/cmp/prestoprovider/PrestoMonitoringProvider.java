package com.zallador.cmp.prestoprovider;

import com.zallador.cmp.prestoprovider.attribute.PrestoAttributeValues;
import com.zallador.cmp.prestoprovider.context.PrestoInputContext;
import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.prestoprovider.metamodel.PrestoMetaModel;
import com.zallador.cmp.prestoprovider.model.PrestoModelInstance;
import com.zallador.cmp.prestoprovider.ping.PrestoProviderPing;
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

/**
 * Provider for the older analytics server (up to 9.9); mirrors the newer server's provider.
 */
public class PrestoMonitoringProvider implements MonitoringProvider {

    /**
     * Call this method to create a monitoring context
     * to a analytics server.
     *
     * @param inputContext an instance of PrestoInputContext
     * @return a PrestoMonitoringContext
     * @throws MonitoringContextException
     */
    @Override
    public PrestoMonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException {
        // validate the input context
        this.validateInputContext(inputContext);
        // The cast cannot fail here because validateInputContext has already rejected null and
        // anything that is not an PrestoInputContext.
        return new PrestoMonitoringContext((PrestoInputContext) inputContext);
    }

    /**
     * Call this method to disconnect from the analytics server or
     * to release the connection.
     * @param monitoringContext an instance of PrestoMonitoringContext
     * @throws MonitoringContextException
     */
    @Override
    public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException {

        // Validation runs before the cast, so a foreign or null context fails with a
        // MonitoringContextException rather than a ClassCastException.
        this.validatePrestoMonitoringContext(monitoringContext);
        PrestoMonitoringContext prestoContext = (PrestoMonitoringContext) monitoringContext;

        prestoContext.destroyContext();
    }

    /**
     * Call this method to ping the analytics server.
     *
     * @param monitoringContext an instance of a PrestoMonitoringContext
     * @return a boolean value, true if ping is successful, false otherwise
     * @throws PingException
     */
    @Override
    public boolean ping(MonitoringContext monitoringContext) throws PingException {
        // Every failure, including a context validation failure, reaches the caller as a
        // PingException.
        try {
            this.validatePrestoMonitoringContext(monitoringContext);
            PrestoProviderPing prestoPing = new PrestoProviderPing((PrestoMonitoringContext) monitoringContext);

            return prestoPing.ping();
        } catch (Exception ex) {
            throw new PingException(ex);
        }
    }

    /**
     * Call this method to get the time taken for the ping to the analytics server to succeed.
     *
     * @param aMonitoringContext an object of a PrestoMonitoringContext
     * @return the time taken for the ping to succeed.
     * @throws PingException
     */
    @Override
    public Long getPingTime(MonitoringContext aMonitoringContext) throws PingException {
        // This ping runs only so the context's ping object holds a fresh time; its boolean result
        // is ignored, so a false ping still returns a time.
        ping(aMonitoringContext);
        return aMonitoringContext.getPingObject().getPingTime();
    }

    /**
     * Call this method to get the meta model for the analytics server.
     *
     * @param monitoringContext an instance of PrestoMonitoringContext
     * @return the meta model
     * @throws MetaModelException
     */
    @Override
    public MetaModel getMetaModel(MonitoringContext monitoringContext) throws MetaModelException {

        // Context errors are rewrapped so this method only ever throws MetaModelException.
        try {
            this.validatePrestoMonitoringContext(monitoringContext);
        } catch (MonitoringContextException ex) {
            throw new MetaModelException(ex);
        }

        return new PrestoMetaModel((PrestoMonitoringContext) monitoringContext).getMetaModel();
    }

    /**
     * Call this method to get the meta model for the input meta model type from the
     * target analytics server.
     *
     * @param monitoringContext an instance of a PrestoMonitoringContext
     * @param metaModelTypeID   the ID of the meta model
     * @return a MetaModelType
     * @throws MetaModelException
     */
    @Override
    public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID) throws MetaModelException {

        // The type ID is checked before the context, so an empty ID reports CMPJBPE0008 even when
        // the context is also invalid.
        if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
            throw new MetaModelException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0008));
        }
        MetaModel metaModel = this.getMetaModel(monitoringContext);

        // A null meta model gives a null result instead of an exception.
        if (metaModel == null) {
            return null;
        }

        return metaModel.getMetaModelType(metaModelTypeID);
    }

    /**
     * Call this method to get the model instances from the analytics server.
     *
     * @param monitoringContext A monitoring context instance.
     * @return an instance of managed model
     * @throws ModelException
     */
    @Override
    public ManagedModel getModelInstances(MonitoringContext monitoringContext) throws ModelException {
        // Only context validation errors are wrapped here; other exceptions from PrestoModelInstance
        // pass through unchanged.
        try {
            this.validatePrestoMonitoringContext(monitoringContext);
            PrestoMonitoringContext prestoContext = (PrestoMonitoringContext) monitoringContext;
            PrestoModelInstance modelInstances = new PrestoModelInstance(prestoContext);

            return modelInstances.getModelInstances();
        } catch (MonitoringContextException ex) {
            throw new ModelException(ex);
        }
    }

    /**
     * Call this method to get the model instances for the input meta model type
     * from the analytics server.
     *
     * @param monitoringContext  A monitoring context instance.
     * @param aMetaModelTypeName The meta model type name.
     * @return an instance of model instance
     * @throws ModelException
     */
    @Override
    public ModelInstance[] getModelInstances(MonitoringContext monitoringContext, String aMetaModelTypeName) throws ModelException {

        // Validation and wrapping happen inside the single-argument overload.
        ManagedModel managedModel = this.getModelInstances(monitoringContext);
        return managedModel.getModelInstances(aMetaModelTypeName);
    }

    /**
     * Call this method to get the attribute values from the analytics server
     * for the input attribute query.
     *
     * @param monitoringContext an instance of PrestoMonitoringContext
     * @param attributeQuery    an instance of AttributeQuery
     * @return an instance of AttributeResult
     * @throws AttributeValueException
     */
    @Override
    public AttributeResult getAttributeValues(MonitoringContext monitoringContext, AttributeQuery attributeQuery) throws AttributeValueException {

        // Validation is kept apart from the query call so context problems and query problems are
        // wrapped separately.
        try {
            this.validatePrestoMonitoringContext(monitoringContext);
        } catch (MonitoringContextException ex) {
            throw new AttributeValueException(ex);
        }
        PrestoAttributeValues attributeValues = new PrestoAttributeValues((PrestoMonitoringContext) monitoringContext);
        // Any exception from the query, checked or runtime, is wrapped in AttributeValueException.
        try {
            return attributeValues.getAttributeValues(attributeQuery);
        } catch (Exception e) {
            throw new AttributeValueException(e);
        }
    }

    /**
     * Call this method to get the attribute value for a metaModelType and modelInstance,
     * for the attribute that has an ID attributeID.
     *
     * @param monitoringContext the PrestoMonitoringContext to create connection
     * @param metaModelTypeID   ID of meta model type
     * @param modelInstanceID   ID of model instance within this meta model type
     * @param attributeID       ID of the attribute within this meta model type
     * @return an instance of AttributeValue
     * @throws AttributeValueException
     */
    @Override
    public AttributeValue getAttributeValue(MonitoringContext monitoringContext, String metaModelTypeID, String modelInstanceID, String attributeID) throws AttributeValueException {

        // Same two-stage wrapping as getAttributeValues: context validation first, then the
        // lookup.
        try {
            this.validatePrestoMonitoringContext(monitoringContext);
        } catch (MonitoringContextException ex) {
            throw new AttributeValueException(ex);
        }
        PrestoAttributeValues attributeValues = new PrestoAttributeValues((PrestoMonitoringContext) monitoringContext);
        try {
            return attributeValues.getAttributeValue(metaModelTypeID, modelInstanceID, attributeID);
        } catch (Exception e) {
            throw new AttributeValueException(e);
        }
    }


    /**
     * Checks run in a fixed order (null, type, host, port), so the first failing rule decides the
     * reported key.
     */
    public void validateInputContext(Object contextInputObject) throws MonitoringContextException {

        if (contextInputObject == null) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0003));
        }

        if (!(contextInputObject instanceof PrestoInputContext)) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0004));
        }

        PrestoInputContext inputContext = (PrestoInputContext) contextInputObject;

        String host = inputContext.getHostName();
        if (host == null || host.isEmpty()) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0005));
        }

        // The only port rule is being greater than zero; no upper bound is checked.
        long port = inputContext.getPort();
        if (port <= 0) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0006));
        }
    }

    /**
     * The monitoring context is validated again on every provider call, including the input
     * context it was built from.
     */
    private void validatePrestoMonitoringContext(MonitoringContext monContext) throws MonitoringContextException {

        if (monContext == null) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0001));
        }

        if (!(monContext instanceof PrestoMonitoringContext)) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0002));
        }

        PrestoMonitoringContext prestoMonitoringContext = (PrestoMonitoringContext) monContext;
        // The stored input context goes through the same rules as at creation, so host and port
        // are re-checked each time.
        this.validateInputContext(prestoMonitoringContext.getInputToContext());
    }
}

package com.zallador.cmp.mzngprovider;

import com.zallador.cmp.mzngprovider.attribute.MZNGAttributeValues;
import com.zallador.cmp.mzngprovider.context.MZNGInputContext;
import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.mzngprovider.metamodel.MZNGMetaModel;
import com.zallador.cmp.mzngprovider.model.MZNGModelInstance;
import com.zallador.cmp.mzngprovider.ping.MZNGProviderPing;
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
 * Provider implementation for MZNG.
 */
public class MZNGMonitoringProvider implements MonitoringProvider {

    /**
     * Call this method to create a monitoring context
     * to a Mashzone next-gen server.
     *
     * @param inputContext an instance of MZNGInputContext
     * @return a MZNGMonitoringContext
     * @throws MonitoringContextException
     */
    @Override
    public MZNGMonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException {
        // validate the input context
        this.validateInputContext(inputContext);
        // The cast cannot fail here because validateInputContext has already rejected null and
        // anything that is not an MZNGInputContext.
        return new MZNGMonitoringContext((MZNGInputContext) inputContext);
    }

    /**
     * Call this method to disconnect from the Mashzone next-gen server or
     * to release the connection.
     * @param monitoringContext an instance of MZNGMonitoringContext
     * @throws MonitoringContextException
     */
    @Override
    public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException {

        // Validation runs before the cast, so a foreign or null context fails with a
        // MonitoringContextException rather than a ClassCastException.
        this.validateMZNGMonitoringContext(monitoringContext);
        MZNGMonitoringContext mzngContext = (MZNGMonitoringContext) monitoringContext;

        mzngContext.destroyContext();
    }

    /**
     * Call this method to ping the Mashzone next-gen server.
     *
     * @param monitoringContext an instance of a MZNGMonitoringContext
     * @return a boolean value, true if ping is successful, false otherwise
     * @throws PingException
     */
    @Override
    public boolean ping(MonitoringContext monitoringContext) throws PingException {
        // Every failure, including a context validation failure, reaches the caller as a
        // PingException.
        try {
            this.validateMZNGMonitoringContext(monitoringContext);
            MZNGProviderPing mzngPing = new MZNGProviderPing((MZNGMonitoringContext) monitoringContext);

            return mzngPing.ping();
        } catch (Exception ex) {
            throw new PingException(ex);
        }
    }

    /**
     * Call this method to get the time taken for the ping to the Mashzone next-gen server to succeed.
     *
     * @param aMonitoringContext an object of a MZNGMonitoringContext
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
     * Call this method to get the meta model for the Mashzone next-gen server.
     *
     * @param monitoringContext an instance of MZNGMonitoringContext
     * @return the meta model
     * @throws MetaModelException
     */
    @Override
    public MetaModel getMetaModel(MonitoringContext monitoringContext) throws MetaModelException {

        // Context errors are rewrapped so this method only ever throws MetaModelException.
        try {
            this.validateMZNGMonitoringContext(monitoringContext);
        } catch (MonitoringContextException ex) {
            throw new MetaModelException(ex);
        }

        return MZNGMetaModel.getMetaModel();
    }

    /**
     * Call this method to get the meta model for the input meta model type from the
     * target Mashzone next-gen server.
     *
     * @param monitoringContext an instance of a MZNGMonitoringContext
     * @param metaModelTypeID   the ID of the meta model
     * @return a MetaModelType
     * @throws MetaModelException
     */
    @Override
    public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID) throws MetaModelException {

        // The type ID is checked before the context, so an empty ID reports CMPMNGE0008 even when
        // the context is also invalid.
        if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
            throw new MetaModelException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0008));
        }
        MetaModel metaModel = this.getMetaModel(monitoringContext);

        // A null meta model gives a null result instead of an exception.
        if (metaModel == null) {
            return null;
        }

        return metaModel.getMetaModelType(metaModelTypeID);
    }

    /**
     * Call this method to get the model instances from the Mashzone
     * next-gen server.
     *
     * @param monitoringContext A monitoring context instance.
     * @return an instance of managed model
     * @throws ModelException
     */
    @Override
    public ManagedModel getModelInstances(MonitoringContext monitoringContext) throws ModelException {
        // Only context validation errors are wrapped here; other exceptions from MZNGModelInstance
        // pass through unchanged.
        try {
            this.validateMZNGMonitoringContext(monitoringContext);
            MZNGMonitoringContext mzngContext = (MZNGMonitoringContext) monitoringContext;
            MZNGModelInstance modelInstances = new MZNGModelInstance(mzngContext);

            return modelInstances.getModelInstances();
        } catch (MonitoringContextException ex) {
            throw new ModelException(ex);
        }
    }

    /**
     * Call this method to get the model instances for the input meta model type
     * from the Mashzone next-gen server.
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
     * Call this method to get the attribute values from the Mashzone next-gen server
     * for the input attribute query.
     *
     * @param monitoringContext an instance of MZNGMonitoringContext
     * @param attributeQuery    an instance of AttributeQuery
     * @return an instance of AttributeResult
     * @throws AttributeValueException
     */
    @Override
    public AttributeResult getAttributeValues(MonitoringContext monitoringContext, AttributeQuery attributeQuery) throws AttributeValueException {

        // Validation is kept apart from the query call so context problems and query problems are
        // wrapped separately.
        try {
            this.validateMZNGMonitoringContext(monitoringContext);
        } catch (MonitoringContextException ex) {
            throw new AttributeValueException(ex);
        }
        MZNGAttributeValues attributeValues = new MZNGAttributeValues((MZNGMonitoringContext) monitoringContext);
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
     * @param monitoringContext the MZNGMonitoringContext to create connection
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
            this.validateMZNGMonitoringContext(monitoringContext);
        } catch (MonitoringContextException ex) {
            throw new AttributeValueException(ex);
        }
        MZNGAttributeValues attributeValues = new MZNGAttributeValues((MZNGMonitoringContext) monitoringContext);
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
            throw new MonitoringContextException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0003));
        }

        if (!(contextInputObject instanceof MZNGInputContext)) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0004));
        }

        MZNGInputContext inputContext = (MZNGInputContext) contextInputObject;

        String host = inputContext.getHostName();
        if (host == null || host.isEmpty()) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0005));
        }

        // The only port rule is being greater than zero; no upper bound is checked.
        long port = inputContext.getPort();
        if (port <= 0) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0006));
        }
    }

    /**
     * The monitoring context is validated again on every provider call, including the input
     * context it was built from.
     */
    private void validateMZNGMonitoringContext(MonitoringContext monContext) throws MonitoringContextException {

        if (monContext == null) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0001));
        }

        if (!(monContext instanceof MZNGMonitoringContext)) {
            throw new MonitoringContextException(ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0002));
        }

        MZNGMonitoringContext mzngmonitoringContext = (MZNGMonitoringContext) monContext;
        // The stored input context goes through the same rules as at creation, so host and port
        // are re-checked each time.
        this.validateInputContext(mzngmonitoringContext.getInputToContext());
    }
}

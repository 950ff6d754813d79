package com.zallador.cmp.umprovider100;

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
import com.zallador.cmp.umprovider100.attribute.UMAttributeValues;
import com.zallador.cmp.umprovider100.context.UMInputContext;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;
import com.zallador.cmp.umprovider100.metamodel.UMMetaModel;
import com.zallador.cmp.umprovider100.model.UMModelInstance;
import com.zallador.cmp.umprovider100.ping.UMClusterProviderPing;
import com.zallador.cmp.umprovider100.ping.UMProviderPing;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UMMonitoringProvider implements com.zallador.cmp.provider.MonitoringProvider
 * interface. Meta model, model instances and attribute values are provided
 * using UMMonitoringContext.
 */

public class UMMonitoringProvider implements MonitoringProvider {
	private final static Logger LOG = LogManager.getLogger(UMMonitoringProvider.class);

	/**
	 * Create UMMonitoringContext object from the given input context.
	 *
	 * @param contextInputObject
	 *            UMInputContext used to create the UMMonitoringContext.
	 * @return UMMonitoringContext
	 * @throws MonitoringContextException
	 *             when the input context is invalid.
	 * @see com.zallador.cmp.provider.MonitoringProvider#createMonitoringContext(java.lang.Object)
	 */
	@Override
	public UMMonitoringContext createMonitoringContext(final Object contextInputObject) throws MonitoringContextException {
		// Validating before the cast turns a wrong type into a MonitoringContextException instead
		// of a ClassCastException.
		validateInputContext(contextInputObject);
		return new UMMonitoringContext((UMInputContext) contextInputObject);

	}

	/**
	 * Destroy monitoring context.
	 *
	 * @param monitoringContext
	 *            Object
	 * @throws MonitoringContextException
	 *             if MonitoringContext is invalid
	 * @see com.zallador.cmp.provider.MonitoringProvider#destroyMonitoringContext(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	@Override
	public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException {
		// A null context is ignored. A context of another type fails this cast with
		// ClassCastException.
		final UMMonitoringContext umMonitoringContext = (UMMonitoringContext) monitoringContext;
		if (umMonitoringContext != null) {
			umMonitoringContext.destroyContext();
		}
	}

	/**
	 * Ping the agent object. Returns true if recent ping is successful.
	 *
	 * @param monitoringContext
	 * @return true if ping successful
	 * @throws PingException if ping fails
	 * @see com.zallador.cmp.provider.MonitoringProvider#ping(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	@Override
	public boolean ping(final MonitoringContext monitoringContext) throws PingException {
		try {
			// Validation also requires a connected realm node, so a disconnected node surfaces
			// here as a PingException.
			validateUMMonitoringContext(monitoringContext);
			UMProviderPing umPing = new UMProviderPing((UMMonitoringContext) monitoringContext);
			return umPing.ping();
		} catch (MonitoringContextException ex) {
			throw new PingException(ex);
		}
	}

	/**
	 * Unlike ping, no context check runs here, and the context is cast directly.
	 */
	@Override
	public boolean pingCluster(MonitoringContext monitoringContext) throws PingException {
		UMClusterProviderPing umClusterProviderPing = new UMClusterProviderPing((UMMonitoringContext) monitoringContext);
		return umClusterProviderPing.ping();
	}

	public Long getPingTime(MonitoringContext monitoringContext) throws PingException {
		// The boolean ping result is discarded. Only a thrown PingException stops the read of the
		// context's ping time.
		ping(monitoringContext);
		return monitoringContext.getPingObject().getPingTime();
	}

	/**
	 * Provide the meta model definition for the passed context instance.
	 *
	 * @param monitoringContext
	 * @return metamodel
	 * @throws MetaModelException occurs when meta model object cannot be instantiated
	 * @see com.zallador.cmp.provider.MonitoringProvider#getMetaModel(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	@Override
	public MetaModel getMetaModel(final MonitoringContext monitoringContext) throws MetaModelException {
		try {
			// Context errors are rethrown as MetaModelException so callers only see the declared
			// exception type.
			validateUMMonitoringContext(monitoringContext);
		} catch (MonitoringContextException ex) {
			throw new MetaModelException(ex);
		}
		// A new UMMetaModel is built on every call, and nothing is kept between calls.
		UMMetaModel umMetaModel = new UMMetaModel((UMMonitoringContext) monitoringContext);
		return umMetaModel.getMetaModel();
	}

	/**
	 * Provide the meta model type definition for the passed context instance and the
	 * specified meta model type id.
	 *
	 * @param monitoringContext
	 * @param metaModelTypeID
	 *            id of the meta model type
	 * @return metamodel type instance matching the meta model type id
	 * @throws MetaModelException occurs when accessing meta model
	 * @see com.zallador.cmp.provider.MonitoringProvider#getMetaModel(com.zallador.cmp.provider.context.MonitoringContext,
	 *      java.lang.String)
	 */
	@Override
	public MetaModelType getMetaModel(final MonitoringContext monitoringContext, final String metaModelTypeID) throws MetaModelException {
		// The type id is checked before the context. A null or empty id fails with CMPUMIE0008
		// even when the context is also invalid.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new MetaModelException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0008));
		}

		final MetaModel metaModel = getMetaModel(monitoringContext);
		// A null meta model yields null rather than an exception.
		if (metaModel == null) {
			return null;
		}
		return metaModel.getMetaModelType(metaModelTypeID);
	}

	/**
	 * Provide all model instances for this context instance.
	 * UMModelInstance class holds all method that used to generate collection of
	 * ModelInstance object.
	 *
	 * @param monitoringContext
	 * @return managed model that hold all model instances for this context instance.
	 * @throws ModelException occurs when model instances cannot be created
	 * @see com.zallador.cmp.provider.MonitoringProvider#getModelInstances(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	@Override
	public ManagedModel getModelInstances(final MonitoringContext monitoringContext) throws ModelException {
		try {
			// Context errors are rethrown as ModelException, and a new UMModelInstance is built
			// for each call.
			validateUMMonitoringContext(monitoringContext);
			UMMonitoringContext umMonitoringContext = (UMMonitoringContext) monitoringContext;
			UMModelInstance modelInstance = new UMModelInstance(umMonitoringContext);
			return modelInstance.getModelInstances();
		} catch (MonitoringContextException ex) {
			throw new ModelException(ex);
		}
	}

	/**
	 * Provide all model instances for the context instance and the given meta model
	 * type id.
	 *
	 * @param monitoringContext
	 * @param metaModelTypeID
	 *            id of the meta model type
	 * @return array of the model instances of the meta model type
	 * @throws ModelException occurs when accessing model
	 * @see com.zallador.cmp.provider.MonitoringProvider#getModelInstances(com.zallador.cmp.provider.context.MonitoringContext,
	 *      java.lang.String)
	 */
	@Override
	public ModelInstance[] getModelInstances(final MonitoringContext monitoringContext, final String metaModelTypeID) throws ModelException {
		// metaModelTypeID is not checked here. It is passed unchanged to the managed model.
		final ManagedModel managedModel = getModelInstances(monitoringContext);
		return managedModel.getModelInstances(metaModelTypeID);
	}

	/**
	 * Provide all attribute values for the given attribute query combining model
	 * instances and attributes.
	 *
	 * @param monitoringContext
	 * @param attributeQuery
	 * @return attribute result
	 * @throws AttributeValueException occurs when attribute result cannot be created
	 * @see com.zallador.cmp.provider.MonitoringProvider#getAttributeValues(com.zallador.cmp.provider.context.MonitoringContext,
	 *      com.zallador.cmp.provider.attribute.AttributeQuery)
	 */
	@Override
	public AttributeResult
			getAttributeValues(final MonitoringContext monitoringContext, final AttributeQuery attributeQuery) throws AttributeValueException {
		try {
			// A failed context check is only logged here, and the call continues. Any resulting
			// failure surfaces from UMAttributeValues wrapped as AttributeValueException.
			validateUMMonitoringContext(monitoringContext);
		} catch (MonitoringContextException ex) {
			LOG.error(ex.getMessage());
		}
		try {
			final UMAttributeValues umAttributeValues = new UMAttributeValues((UMMonitoringContext) monitoringContext);
			return umAttributeValues.getAttributeValues(attributeQuery);
		} catch (Exception e) {

			// Every exception, including runtime ones, is wrapped, so callers only see
			// AttributeValueException.
			throw new AttributeValueException(e);
		}
	}

	/**
	 * Provides the attribute value for one attribute and one model instance.
	 *
	 * @param monitoringContext
	 * @param metaModelTypeID
	 *            id of the meta model type
	 * @param modelInstanceID
	 *            unique id of the model instance
	 * @param attributeID
	 *            id of the attribute
	 * @throws AttributeValueException occurs when the attribute value cannot be retrieved
	 * @see com.zallador.cmp.provider.MonitoringProvider#getAttributeValue(com.zallador.cmp.provider.context.MonitoringContext,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public AttributeValue getAttributeValue(final MonitoringContext monitoringContext, final String metaModelTypeID, final String modelInstanceID,
			final String attributeID) throws AttributeValueException {
		try {
			// As in getAttributeValues, a failed context check is only logged before the lookup
			// proceeds.
			validateUMMonitoringContext(monitoringContext);
		} catch (MonitoringContextException ex) {
			LOG.error(ex.getMessage());
		}
		try {
			final UMAttributeValues umAttributeValues = new UMAttributeValues((UMMonitoringContext) monitoringContext);
			return umAttributeValues.getAttributeValue(metaModelTypeID, modelInstanceID, attributeID);
		} catch (Exception e) {
			throw new AttributeValueException(e);
		}
	}

	/**
	 * Validate input context object. Check for not null, type, host name in the
	 * context and port in the context.
	 *
	 * @param contextInputObject
	 * @throws MonitoringContextException
	 *             if context input object is null, not instance of UMInputContext,
	 *             host is null or empty, or port is invalid
	 */
	public void validateInputContext(final Object contextInputObject) throws MonitoringContextException {
		// The null check must come first. instanceof is false for null, so without this check null
		// would get the CMPUMIE0004 message instead of CMPUMIE0003.
		if (contextInputObject == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0003));
		} else if (!(contextInputObject instanceof UMInputContext)) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0004));
		}

		final UMInputContext umInputContext = (UMInputContext) contextInputObject;
		final String host = umInputContext.getHostName();
		if (host == null || host.isEmpty()) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0005));
		}
		// Port is read as a long. Zero and negative values are rejected, and no upper bound is
		// checked.
		final long port = umInputContext.getPort();
		if (port <= 0) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0006));
		}
	}

	/**
	 * Checks, in order: not null, of type UMMonitoringContext, and realm node connected. Each
	 * failure throws MonitoringContextException.
	 */
	private void validateUMMonitoringContext(final MonitoringContext monContext) throws MonitoringContextException {
		if (monContext == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0001));
		} else if (!(monContext instanceof UMMonitoringContext)) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0002));
		}
		UMMonitoringContext umc = ((UMMonitoringContext) monContext);
		boolean conn = umc.getOrCreateRealmNode().isConnected();
		if (!conn) {
			// A disconnected realm node reuses key CMPUMIE0002, so its message reads the same as
			// the one for a wrong context type.
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0002));
		}

	}

}

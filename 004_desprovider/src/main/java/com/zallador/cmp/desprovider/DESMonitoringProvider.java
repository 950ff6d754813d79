/*
 * Adapts DES monitoring to the MonitoringProvider interface. A caller turns a DESInputContext into
 * a monitoring context, then passes that context to the ping, meta-model, model-instance and
 * attribute calls. Each of those calls revalidates the context before handing it to a DES helper
 * object. Validation and helper failures are rethrown as the exception type each interface method
 * declares, with messages looked up by DESErrorKeys through ResourceMessageFormatter. The provider
 * keeps no state beyond its logger, and destroyMonitoringContext ends a context's use.
 */
package com.zallador.cmp.desprovider;

import static com.zallador.cmp.desprovider.DESErrorKeys.*;

import com.zallador.cmp.desprovider.attribute.DESAttributeValues;
import com.zallador.cmp.desprovider.context.DESInputContext;
import com.zallador.cmp.desprovider.context.DESMonitoringContext;
import com.zallador.cmp.desprovider.metamodel.DESMetaModel;
import com.zallador.cmp.desprovider.model.DESModelInstance;
import com.zallador.cmp.desprovider.ping.DESProviderPing;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DESMonitoringProvider implements MonitoringProvider {


	private static final Logger LOG = LogManager.getLogger(DESMonitoringProvider.class);

	/**
	 * Validation runs before the cast, so a null or non-DES input raises
	 * MonitoringContextException instead of a NullPointerException or ClassCastException.
	 */
	@Override
	public MonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException {
		// Validate incoming input context
		validateInputContext(inputContext);

		return new DESMonitoringContext((DESInputContext) inputContext);
	}

	@Override
	public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException {
		// Contexts of any other type are ignored without error, and so is null, because instanceof
		// is false for null.
		if (monitoringContext instanceof DESMonitoringContext) {
			DESMonitoringContext desMonitoringContext = ((DESMonitoringContext) monitoringContext);
			desMonitoringContext.destroyContext();
		}
	}

	@Override
	public boolean ping(MonitoringContext monitoringContext) throws PingException {
		// Every exception is wrapped in PingException, including validation failures and runtime
		// errors from the ping helper.
		try {
			validateDESMonitoringContext(monitoringContext);
			
			// And finally do the DES ping
			DESProviderPing erPing = new DESProviderPing((DESMonitoringContext) monitoringContext);
			return erPing.ping();
		}
		catch(Exception ex) {
			// catch all exceptions
			throw new PingException(ex);
		}
	}

	@Override
	public Long getPingTime(MonitoringContext monitoringContext) throws PingException {
		// ping runs first so that an invalid context fails here with PingException. Its boolean
		// result is not checked; the time is then read from the context's ping object.
		ping(monitoringContext);
		return monitoringContext.getPingObject().getPingTime();
	}

	@Override
	public MetaModel getMetaModel(MonitoringContext monitoringContext) throws MetaModelException {
		try{
			validateDESMonitoringContext(monitoringContext);
		}
		catch(MonitoringContextException ex){
			// wrap validation exceptions in MetaModelException t.b.c. by interface
			throw new MetaModelException(ex);
		}
		// The meta model comes from a static accessor and does not depend on the context, which is
		// only validated here.
		return DESMetaModel.getMetaModel();
	}

	@Override
	public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID) throws MetaModelException {

		// The type ID is checked before the context. A null ID combined with an invalid context
		// therefore reports CMPDESE0008, not a context error.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new MetaModelException(ResourceMessageFormatter.get(CMPDESE0008));
		}

		MetaModel metaModel = getMetaModel(monitoringContext);

		// If the meta model is null, the caller gets null rather than an exception.
		if (metaModel == null) {
			return null;
		}
		return metaModel.getMetaModelType(metaModelTypeID);
	}

	@Override
	public ManagedModel getModelInstances(MonitoringContext monitoringContext) throws ModelException {
		try {
			validateDESMonitoringContext(monitoringContext);
			// The cast cannot fail here, because validation has already confirmed the context's
			// type.
			DESModelInstance modelInstances = new DESModelInstance((DESMonitoringContext) monitoringContext);

			return modelInstances.getModelInstances();
		} catch (MonitoringContextException ex) {
			// wrap validation exceptions in ModelException t.b.c. by interface
			throw new ModelException(ex);
		}
	}

	@Override
	public ModelInstance[] getModelInstances(MonitoringContext monitoringContext, String metaModelTypeID)
		throws ModelException {

		// Builds the whole managed model, then filters it by type. metaModelTypeID is passed on
		// without any null check.
		ManagedModel managedModel = getModelInstances(monitoringContext);

		if (managedModel == null) {
			LOG.warn("No model instance found!");
			return null;
		}
		return managedModel.getModelInstances(metaModelTypeID);
	}

	@Override
	public AttributeResult getAttributeValues(MonitoringContext monitoringContext, AttributeQuery attributeQuery) throws AttributeValueException {
		try{
			validateDESMonitoringContext(monitoringContext);
		}
		catch(MonitoringContextException ex){
			// wrap validation exceptions in AttributeValueException t.b.c. by interface
			throw new AttributeValueException(ex);
		}
		// A new helper is built on every call; nothing is cached between queries.
		DESAttributeValues attributeValues
				= new DESAttributeValues((DESMonitoringContext) monitoringContext);

		// attributeQuery is not null-checked here. Any exception the helper throws, including a
		// runtime one, becomes an AttributeValueException.
		try {
			return attributeValues.getAttributeValues(attributeQuery);
		}
		catch(Exception e){
			throw new AttributeValueException(e);
		}
	}

	/**
	 * Follows the same validate, build-helper, wrap-errors sequence as getAttributeValues, but
	 * looks up one attribute by its three IDs.
	 */
	public AttributeValue getAttributeValue(MonitoringContext monitoringContext, String metaModelTypeID, String modelInstanceID, String attributeID)
			throws AttributeValueException  {
		try{
			validateDESMonitoringContext(monitoringContext);
		}
		catch(MonitoringContextException ex){
			// wrap validation exceptions in AttributeValueException t.b.c. by interface
			throw new AttributeValueException(ex);
		}
		DESAttributeValues attributeValues
		= new DESAttributeValues((DESMonitoringContext) monitoringContext);

		try {
			return attributeValues.getAttributeValue(metaModelTypeID,modelInstanceID,attributeID);
		}
		catch(Exception e){
			throw new AttributeValueException(e);
		}
	}

	/**
	 * Validate input context
	 *
	 * @param contextInputObject the input context to validate
	 * @throws MonitoringContextException will be thrown when input context validation fails
	 */
	public void validateInputContext(Object contextInputObject)
			throws MonitoringContextException {

		// The checks run in a fixed order and the first failure wins. A null input gives
		// CMPDESE0003 and a wrong type gives CMPDESE0004; for example, host "a" with port 0 passes
		// the host check and then gives CMPDESE0006.
		if (contextInputObject == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(CMPDESE0003));
		}

		//
		// Input context is not an instance of DESInputContext
		//
		if (!(contextInputObject instanceof DESInputContext)) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(CMPDESE0004));
		}

		//
		// Validate context attribute
		//
		DESInputContext inputContext = (DESInputContext) contextInputObject;
		String host = inputContext.getHostName();

		if (host == null || host.isEmpty()) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(CMPDESE0005));
		}

		// The port is read as a long and only zero or negative values are rejected. No upper bound
		// is checked here.
		long port = inputContext.getPort();
		if (port <= 0) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(CMPDESE0006));
		}

	}

	/**
	 * Checks that the monitoring context is a DESMonitoringContext with a valid input context.
	 *
	 * @param monContext
	 * @throws MonitoringContextException
	 */
	private void validateDESMonitoringContext(MonitoringContext monContext)
			throws MonitoringContextException {
		// A null context gives CMPDESE0001 and a context of another type gives CMPDESE0002. After
		// that, the input context stored in the context goes through the same host and port rules,
		// so every query call rechecks them.
		if (monContext == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(CMPDESE0001));
		} else if (!(monContext instanceof DESMonitoringContext)) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(CMPDESE0002));
		}

		DESMonitoringContext monitoringContext = (DESMonitoringContext) monContext;

		validateInputContext(monitoringContext.getInputToContext());
	}

}

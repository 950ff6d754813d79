/*
 * Adapts the InfraDC classes to the MonitoringProvider interface. Each context-taking method first
 * checks that the context is non-null and an InfraDCMonitoringContext, then casts it and hands the
 * work to a helper built for that call (ping, model instance, attribute values) or to the static
 * meta model. Checked failures from validation and from the helpers are rewrapped as the exception
 * type each interface method declares. Messages are looked up through ResourceMessageFormatter by
 * InfraDCErrorKeys name.
 */
package com.zallador.cmp.infradcprovider;

import com.zallador.cmp.infradcprovider.attribute.InfraDCAttributeValues;
import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;
import com.zallador.cmp.infradcprovider.context.InfraDCMonitoringContext;
import com.zallador.cmp.infradcprovider.metamodel.InfraDCMetaModel;
import com.zallador.cmp.infradcprovider.model.InfraDCModelInstance;
import com.zallador.cmp.infradcprovider.ping.InfraDCProviderPing;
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

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class implements MonitoringProvider interface.
 * </p>
 * <p>
 * Provides methods for:
 * <ul>
 * <li>creating monitoring context</li>
 * <li>getting meta model</li>
 * <li>getting model instances</li>
 * <li>getting attribute values.</li>
 * </ul>
 * </p>
 * 
 */

public class InfraDCMonitoringProvider implements MonitoringProvider {

	/** LOG variable */
	private static final Logger LOG = LogManager.getLogger(InfraDCMonitoringProvider.class);

	@Override
	public MonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException
	{
		// Validation has to run before the cast, so a wrong input type raises
		// MonitoringContextException with CMPIDCE0004 rather than ClassCastException.
		validateInfraDCInputContext(inputContext);
		return new InfraDCMonitoringContext((InfraDCInputContext) inputContext);
	}

	@Override
	public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException
	{
		// A null context or one of another type is silently ignored here rather than rejected,
		// unlike the other methods.
		if (monitoringContext instanceof InfraDCMonitoringContext) {
			((InfraDCMonitoringContext) monitoringContext).destroyContext();
		}
	}

	@Override

	public MetaModel getMetaModel(MonitoringContext monitoringContext) throws MetaModelException
	{
		try {
			// The validation failure is rethrown as MetaModelException, the only checked type this
			// method may declare.
			validateInfraDCMonitoringContext(monitoringContext);
		} catch(MonitoringContextException ex) {
			throw new MetaModelException(ex);
		}
		// The context is only validated; the returned meta model does not depend on it.
		return InfraDCMetaModel.getMetaModel();
	}

	@Override
	public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID)
			throws MetaModelException
	{
		// This check comes before context validation, so a null ID with a null context reports
		// CMPIDCE0008, not CMPIDCE0001.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new MetaModelException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0008));
		}
		MetaModel metaModel = getMetaModel(monitoringContext);
		if (metaModel == null) {
			/* No meta model available, so return NULL. */
			return null;
		}
		return metaModel.getMetaModelType(metaModelTypeID);
	}

	@Override
	public boolean ping(MonitoringContext monitoringContext) throws PingException
	{
		try {
			validateInfraDCMonitoringContext(monitoringContext);
			InfraDCProviderPing infradcPing = new InfraDCProviderPing((InfraDCMonitoringContext) monitoringContext);
			// Catching Exception wraps every failure from validation, construction or the ping
			// itself, unchecked ones included, as PingException.
			return infradcPing.ping();
		} catch (Exception ex) {
			throw new PingException(ex);
		}
	}

	@Override
	public Long getPingTime(MonitoringContext monitoringContext) throws PingException
	{
		// The boolean result is ignored, so an unsuccessful ping still returns the ping time read
		// from the context. Calling ping first also means a null or foreign context fails with
		// PingException before getPingObject is reached.
		ping(monitoringContext);
		return monitoringContext.getPingObject().getPingTime();
	}

	@Override
	public ManagedModel getModelInstances(MonitoringContext monitoringContext) throws ModelException
	{
		try {
			validateInfraDCMonitoringContext(monitoringContext);
			InfraDCModelInstance modelInstance = new InfraDCModelInstance((InfraDCMonitoringContext) monitoringContext);
			// The helper can throw IOException, which is wrapped as ModelException, as are
			// validation failures.
			return modelInstance.getModelInstances();
		} catch (MonitoringContextException ex) {
			throw new ModelException(ex);
		} catch (IOException ie) {
			throw new ModelException(ie);
		}
	}

	@Override
	public ModelInstance[] getModelInstances(MonitoringContext monitoringContext, String metaModelTypeID)
			throws ModelException
	{
		// This reuses the one-argument overload for validation and exception wrapping, then
		// filters by type. A null managed model is logged and yields null.
		ManagedModel managedModel = getModelInstances(monitoringContext);
		if (managedModel == null) {
			LOG.warn("No model instance found!");
			return null;
		}
		return managedModel.getModelInstances(metaModelTypeID);
	}

	@Override
	public AttributeValue getAttributeValue(MonitoringContext monitoringContext, String metaModelTypeID,
			String modelInstanceID, String attributeID) throws AttributeValueException
	{
		try {
			// Validating first guarantees that the cast when building the helper cannot fail. The
			// helper's own MonitoringContextException is wrapped separately below.
			validateInfraDCMonitoringContext(monitoringContext);
		} catch(MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		InfraDCAttributeValues infradcAttributeValues = new InfraDCAttributeValues(
				(InfraDCMonitoringContext) monitoringContext);
		try {
			return infradcAttributeValues.getAttributeValue(metaModelTypeID, modelInstanceID, attributeID);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}

	}

	@Override
	public AttributeResult getAttributeValues(MonitoringContext monitoringContext, AttributeQuery attributeQuery)
			throws AttributeValueException
	{
		try {
			// Same validate, cast and wrap order as the single-attribute lookup, but with the
			// whole query handed to the helper.
			validateInfraDCMonitoringContext(monitoringContext);
		} catch(MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		try {
			InfraDCAttributeValues attributeValues = new InfraDCAttributeValues((InfraDCMonitoringContext) monitoringContext);
			return attributeValues.getAttributeValues(attributeQuery);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
	}
	private void validateInfraDCMonitoringContext(MonitoringContext monContext) throws MonitoringContextException {

		// instanceof alone would also reject null; the separate check gives null its own key,
		// CMPIDCE0001, instead of CMPIDCE0002.
		if(monContext == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0001));
		}
		if(!(monContext instanceof InfraDCMonitoringContext)) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0002));
		}
	}
	public void validateInfraDCInputContext(Object contextInputObject) throws MonitoringContextException {

		// Checks run in the order null, type, host, port, and only the first failure is reported.
		// For example, an empty host with port 0 reports CMPIDCE0005. A port of 0 or below, such
		// as -1, reports CMPIDCE0006, while no upper bound is checked.
		if(contextInputObject == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0003));
		}
		if(!(contextInputObject instanceof InfraDCInputContext)) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0004));
		}
		
		InfraDCInputContext inputContext = (InfraDCInputContext) contextInputObject;
		String host = inputContext.getHost();
		long port   = inputContext.getPort();

		if(host ==null || host.isEmpty()) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0005));
		}
		if(port <= 0) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0006));
		}
	}
	
}

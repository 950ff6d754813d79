/*
 * Wraps a MonitoringProvider so callers need not pass a MonitoringContext. The context is built
 * lazily from the stored input context on the first call that needs it. It is then kept in a field
 * and handed to each delegated provider method. createMonitoringContext refuses to run while a
 * context exists, so a new one can only follow destroyMonitoringContext. Changing the input
 * context later has no effect until the current context is destroyed.
 */
package com.zallador.cmp.provider;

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

public class CachingMonitoringProvider {

	private MonitoringProvider monitoringProvider;
	/**
	 * Null until first use and again after destroy; a null here makes the next delegated call
	 * create a context.
	 */
	private MonitoringContext monitoringContext;
	private Object inputContext;

	public CachingMonitoringProvider(MonitoringProvider monitoringProvider, Object inputContext) {
		setMonitoringProvider(monitoringProvider);
		setInputContext(inputContext);
	}

	private MonitoringProvider getMonitoringProvider() {
		return monitoringProvider;
	}

	private void setMonitoringProvider(MonitoringProvider monitoringProvider) {
		this.monitoringProvider = monitoringProvider;
	}

	/**
	 * Synchronized so that concurrent first calls create only one context; a
	 * MonitoringContextException is rethrown unchecked, so each delegating method can fail with a
	 * RuntimeException whose cause is the provider's exception.
	 */
	private synchronized MonitoringContext getMonitoringContext() {
		if (this.monitoringContext == null) {
			try {
				setMonitoringContext(createMonitoringContext());
			} catch (MonitoringContextException e) {
				throw new RuntimeException("Failed to get MonitoringContext", e);
			}
		}
		return monitoringContext;
	}

	private void setMonitoringContext(MonitoringContext monitoringContext) {
		this.monitoringContext = monitoringContext;
	}

	public Object getInputContext() {
		return inputContext;
	}

	public void setInputContext(Object inputContext) {
		this.inputContext = inputContext;
	}

	/**
	 * Overridable hook whose return value the getter stores; this base version also stores the
	 * provider's result itself before returning it.
	 */
	protected MonitoringContext createMonitoringContext() throws MonitoringContextException {
		// checks the field directly; the lazy getter would call back into this method
		if (monitoringContext != null) {
			throw new IllegalStateException(
					"Calling createMonitoringContext with an existing context, need to call destroy first");
		}
		setMonitoringContext(monitoringProvider.createMonitoringContext(getInputContext()));
		return monitoringContext;
	}

	/**
	 * Goes through the lazy getter, so calling it with no context first creates one and then
	 * destroys it; the field is cleared only after the provider's destroy returns normally, so a
	 * failed destroy leaves the old context cached.
	 */
	public final void destroyMonitoringContext() throws MonitoringContextException {
		monitoringProvider.destroyMonitoringContext(getMonitoringContext());
		setMonitoringContext(null);
	}

	public final boolean ping() throws PingException {
		return monitoringProvider.ping(getMonitoringContext());
	}

	public Long getPingTime() throws PingException {
		return monitoringProvider.getPingTime(getMonitoringContext());
	}

	public boolean pingCluster() throws PingException {
		return monitoringProvider.pingCluster(getMonitoringContext());
	}

	public MetaModel getMetaModel() throws MetaModelException {
		return monitoringProvider.getMetaModel(getMonitoringContext());
	}

	public MetaModelType getMetaModelType(String metaModelTypeID) throws MetaModelException {
		return monitoringProvider.getMetaModel(getMonitoringContext(), metaModelTypeID);
	}

	public ManagedModel getManagedModel() throws ModelException {
		return monitoringProvider.getModelInstances(getMonitoringContext());
	}

	public ModelInstance[] getModelInstances(String metaModelTypeID) throws ModelException {
		return monitoringProvider.getModelInstances(getMonitoringContext(), metaModelTypeID);
	}

	public AttributeResult getAttributeResult(AttributeQuery attributeQuery) throws AttributeValueException {
		return monitoringProvider.getAttributeValues(getMonitoringContext(), attributeQuery);
	}

	public AttributeValue getAttributeValue(String metaModelTypeID, String modelInstanceID, String attributeID)
			throws AttributeValueException {
		return monitoringProvider.getAttributeValue(getMonitoringContext(), metaModelTypeID, modelInstanceID,
				attributeID);
	}
}

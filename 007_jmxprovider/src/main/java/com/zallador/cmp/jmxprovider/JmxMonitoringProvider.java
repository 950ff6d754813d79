/*
 * Adapts the generic monitoring-provider interface to JMX. createMonitoringContext checks an input
 * object and wraps it in a JmxMonitoringContext. Every other operation first narrows the generic
 * context back to that type through asJmxMonitoringContext and turns a bad context into the
 * operation's own exception type. Meta-model and model-instance lookups return null when the
 * context has no filter name; otherwise they build a JmxMetaModel or JmxModelInstance around the
 * context. Attribute reads go through JmxAttributeValues or straight to the context, and all error
 * texts come from the shared formatter by message key.
 */
package com.zallador.cmp.jmxprovider;

import com.zallador.cmp.jmxprovider.attribute.JmxAttributeValues;
import com.zallador.cmp.jmxprovider.context.JmxInputContext;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.jmxprovider.metamodel.JmxMetaModel;
import com.zallador.cmp.jmxprovider.model.JmxModelInstance;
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

public class JmxMonitoringProvider implements MonitoringProvider {
	/**
	 * Public and static so JmxAttributeValues resolves its error keys through the same formatter
	 * and bundle.
	 */
	public static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter.getInstance();

	@Override
	public JmxMonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException {
		// Validation must come before the cast below, so that a wrong input type raises
		// MonitoringContextException rather than ClassCastException.
		validateInputContext(inputContext);
		return new JmxMonitoringContext((JmxInputContext) inputContext);
	}

	@Override
	public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException {
		// A null or non-JMX context throws MonitoringContextException here instead of being
		// silently ignored.
		JmxMonitoringContext jmc = asJmxMonitoringContext(monitoringContext);
		if (jmc != null) {
			jmc.destroy();
		}
	}

	/**
	 * Validation throws on null or a foreign type, so a returned context is always a non-null
	 * JmxMonitoringContext.
	 */
	public static JmxMonitoringContext asJmxMonitoringContext(MonitoringContext monitoringContext)
			throws MonitoringContextException {
		validateJmxMonitoringContext(monitoringContext);
		return JmxMonitoringContext.class.cast(monitoringContext);
	}

	@Override
	public boolean ping(MonitoringContext monitoringContext) throws PingException {
		JmxMonitoringContext jmc;
		try {
			jmc = asJmxMonitoringContext(monitoringContext);
		} catch (MonitoringContextException e) {
			// Wrapped so callers of ping only ever see PingException for a bad context.
			throw new PingException(e);
		}
		return jmc.ping();
	}

	@Override
	public Long getPingTime(MonitoringContext monitoringContext) throws PingException {
		// The ping runs first so that the context's ping object holds a time; its boolean result
		// is not checked, so the time is returned even when the ping reports false.
		ping(monitoringContext);
		return monitoringContext.getPingObject().getPingTime();
	}

	@Override
	public MetaModel getMetaModel(MonitoringContext monitoringContext) throws MetaModelException {
		JmxMonitoringContext jmc;
		try {
			jmc = asJmxMonitoringContext(monitoringContext);
		} catch (MonitoringContextException ex) {
			throw new MetaModelException(ex);
		}
		// A missing or empty filter name yields null rather than an exception, so callers must
		// handle null.
		if (jmc.getFilterName() == null || jmc.getFilterName().isEmpty())
			return null;
		// A new JmxMetaModel is built on every call; nothing is cached here.
		return new JmxMetaModel(jmc).getMetaModel();
	}

	@Override
	public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID)
			throws MetaModelException {
		JmxMonitoringContext jmc;
		try {
			jmc = asJmxMonitoringContext(monitoringContext);
		} catch (MonitoringContextException ex) {
			throw new MetaModelException(ex);
		}
		if (jmc.getFilterName() == null || jmc.getFilterName().isEmpty())
			return null;
		return new JmxMetaModel(jmc).getMetaModel().getMetaModelType(metaModelTypeID);
	}

	@Override
	public ManagedModel getModelInstances(MonitoringContext monitoringContext) throws ModelException {
		try {
			JmxMonitoringContext jmc = asJmxMonitoringContext(monitoringContext);
			if (jmc.getFilterName() == null || jmc.getFilterName().isEmpty())
				return null;
			JmxModelInstance modelInstance = new JmxModelInstance(jmc);
			return modelInstance.getModelInstances();
		} catch (Exception ex) {
			throw new ModelException(ex);
		}
	}

	@Override
	public ModelInstance[] getModelInstances(MonitoringContext monitoringContext, String metaModelTypeID)
			throws ModelException {
		// Builds the whole managed model, then picks out one type; null from the whole-model
		// lookup (no filter name) is passed on as null.
		ManagedModel managedModel = getModelInstances(monitoringContext);
		if (managedModel == null) {
			System.out.println("No model instance found!");
			return null;
		}
		return managedModel.getModelInstances(metaModelTypeID);
	}

	@Override
	public AttributeResult getAttributeValues(MonitoringContext monitoringContext, AttributeQuery attributeQuery)
			throws AttributeValueException {
		try {
			JmxMonitoringContext jmc = asJmxMonitoringContext(monitoringContext);
			JmxAttributeValues attributeValues = new JmxAttributeValues(jmc);
			// Only context failures are wrapped; an AttributeValueException from
			// getAttributeResult propagates unchanged.
			return attributeValues.getAttributeResult(attributeQuery);
		} catch (MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
	}

	@Override
	public AttributeValue getAttributeValue(MonitoringContext monitoringContext, String metaModelTypeID,
			String modelInstanceID, String attributeID) throws AttributeValueException {
		try {
			JmxMonitoringContext jmc = asJmxMonitoringContext(monitoringContext);
			// The lookup uses only the instance and attribute IDs; metaModelTypeID is not passed
			// on.
			return jmc.getAttributeValue(modelInstanceID, attributeID);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
	}

	/*
	 * Validate the input context of createMonitoringContext method. It should not
	 * be null and must be of type JmxInputContext. Also the host must be set and
	 * the port must be positive.
	 */
	public static void validateInputContext(Object contextInputObject) throws MonitoringContextException {
		// Checks run in order: null, then type, then host, then port, and each failure has its own
		// message key.
		if (contextInputObject == null) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0003"));
		}
		if (!(contextInputObject instanceof JmxInputContext)) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0004"));
		}
		JmxInputContext jmxInputContext = (JmxInputContext) contextInputObject;
		String host = jmxInputContext.getHostName();
		if (host == null || host.isEmpty()) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0005"));
		}

		long port = jmxInputContext.getPort();
		// Port 0 or any negative value is rejected; 1 and above pass.
		if (port <= 0) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0006"));
		}

	}

	private static void validateJmxMonitoringContext(MonitoringContext monContext) throws MonitoringContextException {
		// Null and wrong-type contexts both report CMPJMXE0001, so the message alone does not tell
		// them apart.
		if (monContext == null) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0001"));
		}
		if (!(monContext instanceof JmxMonitoringContext)) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0001"));
		}
		JmxMonitoringContext context = (JmxMonitoringContext) monContext;
		if (context == null) {
			throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPJMXE0001"));
		}
	}

}

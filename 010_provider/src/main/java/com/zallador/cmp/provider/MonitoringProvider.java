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

/**
 * Lifecycle contract: createMonitoringContext builds one context from the input, every other
 * method receives that same context, and destroyMonitoringContext receives it last to release its
 * resources. CachingMonitoringProvider keeps exactly one such context per instance, creates it on
 * first use and clears it after destroy. The overloads differ by result: getMetaModel without a
 * type ID returns the whole MetaModel, with one a single MetaModelType. getModelInstances without
 * a type ID returns a ManagedModel covering all types, with one an array for that type only. Each
 * family of operations reports failure through its own checked exception, so callers can tell a
 * failed ping from a failed model or attribute lookup.
 */
public interface MonitoringProvider {

	/**
	 * Creates the MonitoringContext that is passed to the other methods of
	 * this interface and finally to destroyMonitoringContext.
	 * 
	 * @param inputContext
	 *            all inputs necessary to create the {@link MonitoringContext}.
	 * 
	 * @return {@link MonitoringContext} a single context that holds connection
	 *         information and any other instance data on behalf of the
	 *         requester.
	 * @throws MonitoringContextException
	 */
	MonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException;

	/**
	 * Implementers should release any resources on behalf of the context.
	 * Connections to managed resource should be closed, etc.
	 */
	void destroyMonitoringContext(MonitoringContext context) throws MonitoringContextException;

	/**
	 * Implementers should provide an indication as to whether they can
	 * communicate with the source.
	 */
	boolean ping(MonitoringContext context) throws PingException;

	/**
	 * Gets the Meta Model information for Attributes.
	 * 
	 * @return {@link MetaModel} A MetaModel
	 * @throws MetaModelException
	 */
	MetaModel getMetaModel(MonitoringContext context) throws MetaModelException;

	/**
	 * Gets the Meta Model for a specific Meta Model Type.
	 * 
	 * @param metaModelTypeID
	 *            Meta Model Type ID whose information is required. ( Ex: Application Server)
	 * 
	 * @param context
	 *            context provided in createMonitoringContext
	 * @return MetaModelType Object for a specific Model Type
	 * @exception MetaModelException - Exception when creating MetaModelType object
	 */
	MetaModelType getMetaModel(MonitoringContext context, String metaModelTypeID) throws MetaModelException;

	/**
	 * Gets the Object Model information for All Object Types for all Instances.
	 * 
	 * @param context
	 *            context provided in createMonitoringContext
	 * 
	 * @return ManagedModel object that contains all instances of all Object
	 *         types
	 * 
	 * @throws ModelException
	 */
	ManagedModel getModelInstances(MonitoringContext context) throws ModelException;

	/**
	 * List all the Model Instances for a specific Meta Model Type ID.
	 * 
	 * @param metaTypeID
	 *            - Meta Model Type ID (Ex: Application Server)
	 * @param context
	 *            - context provided in createMonitoringContext
	 * @return Array of Model Instances for the specified Model Type ID
	 * @throws ModelException
	 */
	ModelInstance[] getModelInstances(MonitoringContext context, String metaTypeID) throws ModelException;

	/**
	 * Returns the AttributeResult for the Model/Instance/Attributes contained
	 * in the given AttributeQuery.
	 * 
	 * @param context
	 *            - context provided in createMonitoringContext
	 * @param attributeQuery
	 *            - all attributes for specific attributes which were provided
	 *            in the query
	 * 
	 * @return {@link AttributeResult}
	 * @throws AttributeValueException - exception when setting attribute value
	 */
	AttributeResult getAttributeValues(MonitoringContext context, AttributeQuery attributeQuery)
			throws AttributeValueException;

	/**
	 * Returns the value of a single attribute of a model instance.
	 * 
	 * @param context
	 *            - context provided in createMonitoringContext
	 * @param metaModelTypeID
	 *            Meta Model Type ID
	 * @param modelInstanceID
	 *            Model Instance ID
	 * @param attributeID
	 *            Attribute ID
	 * 
	 * @return {@link AttributeValue}
	 */
	AttributeValue getAttributeValue(MonitoringContext context, String metaModelTypeID, String modelInstanceID,
			String attributeID) throws AttributeValueException;

	/**
	 * Pings the source and returns the time that ping took.
	 * 
	 * @return the ping time in milliseconds
	 */
	default Long getPingTime(MonitoringContext context) throws PingException {
		ping(context);
		return context.getPingObject().getPingTime();
	}

	/**
	 * Providers of clustered sources tell whether the cluster answers; all others answer as ping.
	 */
	default boolean pingCluster(MonitoringContext context) throws PingException {
		return ping(context);
	}

}

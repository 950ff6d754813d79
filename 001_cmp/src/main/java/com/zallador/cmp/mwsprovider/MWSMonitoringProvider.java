package com.zallador.cmp.mwsprovider;

import com.zallador.cmp.mwsprovider.attribute.MWSAttributeValues;
import com.zallador.cmp.mwsprovider.context.MWSInputContext;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.mwsprovider.metamodel.MWSMetaModel;
import com.zallador.cmp.mwsprovider.model.MWSModelInstance;
import com.zallador.cmp.mwsprovider.ping.MWSProviderPing;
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
 * Provider plugin for Monitoring MWS resources. This class
 * acts as the midpoint for fetching the meta data and attribute values.
 * 
 */

public class MWSMonitoringProvider implements MonitoringProvider {

	/**
	 * Used only for message lookup; the bundle behind it is held in a static field and shared by
	 * all instances.
	 */
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/*
	 * Creates a monitoring context based on input context.
	 *  
	 * @param contextInputObject the input object needed for creating the monitoring context
	 * @return the monitoring context
	 * @throws MonitoringContextException when monitoring context can not be created
	 */
	
	@Override
	public MonitoringContext createMonitoringContext(
			Object contextInputObject) throws MonitoringContextException {

		// Validation runs before the cast below, so a wrong input type becomes a
		// MonitoringContextException with a message instead of a ClassCastException. The host must
		// also be non-empty and the port positive before any context is built.
		validateInputContext( contextInputObject);

		return new MWSMonitoringContext( (MWSInputContext) contextInputObject);
		
	}
	
	
	/*
	 * This function destroys the monitoring context.
	 *  
	 * @param context
	 *            the monitoring context to destroy
	 * @throws MonitoringContextException
	 */
	
	@Override
	public void destroyMonitoringContext(MonitoringContext context)
			throws MonitoringContextException {

		// The cast on the next line relies on this check having proved the context is a non-null
		// MWSMonitoringContext.
		validateMWSMonitoringContext(context);
		
		MWSMonitoringContext mwsMonitoringContext = (MWSMonitoringContext) context;
		
		mwsMonitoringContext.destroySessions();
	}
	
	
	/*
	 * Returns AttributeValue for an attribute in a model instance
	 * 
	 * @param context
	 *            the monitoring context
	 * @param metaModelTypeId
	 *            the meta model type id
	 * @param modelInstanceID
	 *            the model instance id
	 * @param attrId
	 *            the attribute id
	 * @return AttributeValue
	 * @throws AttributeValueException
	 */
	
	@Override
	public AttributeValue getAttributeValue(MonitoringContext context,
											String metaModelTypeId, 
											String modelInstanceID, 
											String attrId)
			throws AttributeValueException {
		// Context failures are rewrapped so callers only ever see the declared
		// AttributeValueException. This covers both validation here and the lookup below.
		try {
			validateMWSMonitoringContext(context);
		} catch (MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		// A fresh helper is built on every call; this provider keeps no per-context state between
		// calls.
		MWSAttributeValues attrValues = new MWSAttributeValues(
				(MWSMonitoringContext) context);
		AttributeValue attributevalue;
		try {
			attributevalue = attrValues.getAttributeValue(metaModelTypeId,
					modelInstanceID, attrId);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}

		return attributevalue;
	}

	/*
	 * Returns AttributeResult object containing the attribute values for a model instance.
	 * 
	 * @param context
	 *            the monitoring context
	 * @param attributeQuery
	 *            the AttributeQuery object with query details
	 * @return AttributeResult object 
	 * @throws AttributeValueException
	 */
	
	@Override
	public AttributeResult getAttributeValues(MonitoringContext context,
										AttributeQuery attributeQuery)
										throws AttributeValueException {
		// Same wrapping rule as getAttributeValue: any MonitoringContextException leaves as
		// AttributeValueException.
		try {
			validateMWSMonitoringContext(context);
		} catch (MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		
		MWSAttributeValues attrValues = new MWSAttributeValues(
				(MWSMonitoringContext) context);
		AttributeResult attrResult;
		try {
			attrResult = attrValues.getAttributeValues(attributeQuery);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
		return attrResult;
	}

	/*
	 * Gets the meta model of the resource.
	 *  
	 * @param context monitoring context
	 * @return the meta model of the monitored resource 
	 * @throws MetaModelException when meta model instance can not be retrieved
	 */

	@Override
	public MetaModel getMetaModel(MonitoringContext context)
			throws MetaModelException {
		// A validation failure is rewrapped so this method only throws the declared
		// MetaModelException.
		try {
			validateMWSMonitoringContext(context);
		} catch (MonitoringContextException ex) {
			throw new MetaModelException(ex);
		}
		
		MWSMetaModel metaModel = new MWSMetaModel((MWSMonitoringContext) context);
		return metaModel.getMetaModel();
	}

	/*
	 *  Gets the meta model type with the given id.
	 *  
	 * @param context
	 *            Monitoring context
	 * @param metaModelTypeId
	 *            Id of the meta model type
	 * @return metamodeltype
	 * @throws MetaModelException
	 */
	
	@Override
	public MetaModelType getMetaModel(MonitoringContext context,
			String metaModelTypeId) throws MetaModelException {
		// The type id is checked before the context, so an empty id reports CMPMWSE0008 even when
		// the context is also invalid.
		if (metaModelTypeId == null || metaModelTypeId.isEmpty()) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPMWSE0008"));
		}
		MetaModel metaModel =null;
		metaModel = getMetaModel(context);
		// A missing meta model yields null rather than an exception, so callers must handle a null
		// result.
		if(metaModel==null){
		return null;	
		}
		return metaModel.getMetaModelType(metaModelTypeId);
	}

	
	
	/*
	 * Get the model instances from the connected resource
	 * 
	 * @param context The monitoring context.
	 * @return the model instances of the monitored resource
	 * @throws ModelException while fetching the model instances
	 */
	
	@Override
	public ManagedModel getModelInstances(MonitoringContext context)
			throws ModelException {

		// Validation and the model lookup share one try block, so any MonitoringContextException
		// raised in it becomes a ModelException.
		try {
			validateMWSMonitoringContext(context);
			
			MWSMonitoringContext mwsContext = (MWSMonitoringContext) context;
			  
			MWSModelInstance modelInstances = new MWSModelInstance(mwsContext);
			
			return modelInstances.getModelInstances();
		} catch (MonitoringContextException ex) {
			throw new ModelException(ex);

		}

	}

	/**
	 * Gets model instances of a particular meta model type
	 * 
	 * @param context
	 *            the monitoring context.
	 * @param metaModelTypeId
	 *            the meta model type id
	 * @return the model instances for a meta model type
	 * @throws ModelException
	 */
	
	@Override
	public ModelInstance[] getModelInstances(MonitoringContext context,
			String metaModelTypeId) throws ModelException {
		
		// Context validation and exception wrapping happen in the one-argument overload; this
		// method only narrows the result by type id.
		ManagedModel managedModel = getModelInstances(context);
			
		return managedModel.getModelInstances(metaModelTypeId);
	}
	
	
		
	/*
	 * Checks whether the monitored resource can be reached
	 *  
	 * @param context monitoring context
	 * @return true or false
	 * @throws PingException
	 */
	
	@Override
	public boolean ping(MonitoringContext context) throws PingException {
		
		// Validation failures surface as PingException.
		try{
		validateMWSMonitoringContext(context);
		MWSProviderPing mwsPing = new MWSProviderPing((MWSMonitoringContext) context);
		return mwsPing.ping();
	   }
		catch(MonitoringContextException ex){
			throw new PingException(ex);
		}
	
	}
	
	
	/**
	 * Returns the ping time.
	 * 
	 * @param context
	 *            monitoring context
	 * @return the ping time in Long
	 * @throws PingException
	 */
	
	@Override
	public Long getPingTime(MonitoringContext context) throws PingException {
		// The ping runs first so the context is validated before getPingObject is used. Its
		// boolean result is discarded, so a false ping still returns whatever time the ping object
		// holds.
		ping(context);
		return context.getPingObject().getPingTime();

	}
	
	
	/**
	 * validates the MWS MonitoringContext
	 * 
	 *  @param monContext the monitoring context
	 *  @throws MonitoringContextException when monitoring context validation fails
	 */
	
	private void validateMWSMonitoringContext(MonitoringContext monContext) throws MonitoringContextException {
		
		// Null is checked on its own because instanceof is false for null, which would otherwise
		// report the wrong-type message.
		if (monContext == null) {
			throw new MonitoringContextException(
					messageFormatter.getFormattedMessage("CMPMWSE0001"));
		}
		if (!(monContext instanceof MWSMonitoringContext)) {
			throw new MonitoringContextException(
					messageFormatter.getFormattedMessage("CMPMWSE0002"));
		}

	}
	
	/**
	 * validates the inputcontext
	 * 
	 * @param contextInputObject inputcontext object
	 * @throws MonitoringContextException when input context validation fails
	 */
	
	public void validateInputContext(Object contextInputObject) throws MonitoringContextException {
		
		if (contextInputObject == null) {
			throw new MonitoringContextException(
					messageFormatter.getFormattedMessage("CMPMWSE0003"));
		}
		if (!(contextInputObject instanceof MWSInputContext)) {
			throw new MonitoringContextException(
					messageFormatter.getFormattedMessage("CMPMWSE0004"));
		}

		MWSInputContext mwsInputContext = (MWSInputContext) contextInputObject;
		
		String host = mwsInputContext.getHostName();

		// Only host and port are checked here. For the port, only zero and negative values are
		// rejected, so 0 and -1 fail while 1 passes.
		if (host == null || host.isEmpty()) {
			throw new MonitoringContextException(
					messageFormatter.getFormattedMessage("CMPMWSE0005"));
		}
		
		long port = mwsInputContext.getPort();

		if (port <= 0) {
			throw new MonitoringContextException(
					messageFormatter.getFormattedMessage("CMPMWSE0006"));
		}
		
	}
	
}

/*
 * Implements the MonitoringProvider contract for an Apama correlator by checking each incoming
 * context and handing the real work to helper classes. createMonitoringContext accepts only an
 * ApamaInputContext with a non-empty host and a positive port, and wraps it in an
 * ApamaMonitoringContext. The other interface operations, except destroyMonitoringContext, reach
 * validateApamaMonitoringContext first, so they see only a non-null ApamaMonitoringContext. Ping,
 * model-instance and attribute requests each build a fresh helper (ApamaProviderPing,
 * ApamaModelInstance, ApamaAttributeValues) over that context, and the provider keeps no state
 * besides its logger. Checked failures from validation and from the helpers are rewrapped into the
 * exception type that each interface method declares.
 */
package com.zallador.cmp.apamaprovider;

import com.zallador.cmp.apamaprovider.attribute.ApamaAttributeValues;
import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.apamaprovider.context.ApamaMonitoringContext;
import com.zallador.cmp.apamaprovider.metamodel.ApamaMetaModel;
import com.zallador.cmp.apamaprovider.model.ApamaModelInstance;
import com.zallador.cmp.apamaprovider.model.ModelDefines;
import com.zallador.cmp.apamaprovider.ping.ApamaProviderPing;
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

public class ApamaMonitoringProvider implements MonitoringProvider {

	/**
	 * logger for this class.
	 */
	private static final Logger LOG = LogManager.getLogger(ApamaMonitoringProvider.class);

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#createMonitoringContext(java.lang.Object)
	 */
	public MonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException {
		
		// Validation runs before the cast on the next line, so a wrong type or a missing host or
		// port surfaces as MonitoringContextException rather than ClassCastException.
		this.validateApamaInputContext(inputContext);
		return new ApamaMonitoringContext((ApamaInputContext) inputContext);
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#destroyMonitoringContext(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	public void destroyMonitoringContext(MonitoringContext monitoringContext) throws MonitoringContextException {

		// A null or non-Apama context fails this instanceof test and is ignored without error,
		// whereas the other operations reject it.
		if (monitoringContext instanceof ApamaMonitoringContext) {
			((ApamaMonitoringContext) monitoringContext).destroyContext();
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getMetaModel(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	public MetaModel getMetaModel( MonitoringContext monitoringContext ) throws MetaModelException {
		// The context check throws MonitoringContextException, which this method cannot declare,
		// so it is wrapped in MetaModelException.
		try {
			this.validateApamaMonitoringContext( monitoringContext );
		} catch( MonitoringContextException ex ) {
			throw new MetaModelException( ex );
		}
		// The context is only checked here; the meta model comes from the static
		// ApamaMetaModel.getMetaModel() without the context being passed in.
		return ApamaMetaModel.getMetaModel();
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getMetaModel(com.zallador.cmp.provider.context.MonitoringContext, java.lang.String)
	 */
	public MetaModelType getMetaModel(MonitoringContext monitoringContext, String metaModelTypeID) throws MetaModelException {
		// The type ID is checked before the context, so a blank ID is reported even when the
		// context is also invalid.
		if( metaModelTypeID == null || metaModelTypeID.isEmpty() ) {
			throw new MetaModelException( ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0008"));
		}
		MetaModel metaModel = this.getMetaModel( monitoringContext );
		// A missing meta model yields null rather than an exception, so callers must handle both
		// outcomes.
		if( metaModel == null ) {
			return null;
		}
		return metaModel.getMetaModelType( metaModelTypeID );
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#ping(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	public boolean ping(MonitoringContext monitoringContext) throws PingException {
		
		// Catching Exception turns every failure in this block, including a null or wrong-typed
		// context, into a PingException.
		try {
			this.validateApamaMonitoringContext( monitoringContext );
			ApamaProviderPing apamaPing = new ApamaProviderPing((ApamaMonitoringContext) monitoringContext);
			return apamaPing.ping();
		} catch (Exception ex) {
			throw new PingException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getPingTime(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	public Long getPingTime(MonitoringContext monitoringContext) throws PingException {
		
		//Ping the provider to obtain the statistics..
		this.ping( monitoringContext );
		// Reached only when ping did not throw, which means monitoringContext has already passed
		// the non-null ApamaMonitoringContext check before getPingObject is called on it.
		return monitoringContext.getPingObject().getPingTime();
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getModelInstances(com.zallador.cmp.provider.context.MonitoringContext)
	 */
	public ManagedModel getModelInstances(MonitoringContext monitoringContext) throws ModelException {
		
		// Both the context check and an IOException from reading model instances are wrapped in
		// ModelException, the only checked exception this method declares.
		try {
			this.validateApamaMonitoringContext( monitoringContext );
			ApamaModelInstance modelInstance = new ApamaModelInstance( (ApamaMonitoringContext) monitoringContext);
			return modelInstance.getModelInstances();
		} catch (MonitoringContextException ex) {
			throw new ModelException(ex);
		} catch (IOException ie) {
			throw new ModelException(ie);
		} 
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getModelInstances(com.zallador.cmp.provider.context.MonitoringContext, java.lang.String)
	 */
	public ModelInstance[] getModelInstances(MonitoringContext monitoringContext, String metaModelTypeID) throws ModelException {
		
		// Reuses the full model lookup, including its context check, and then narrows the result
		// to one meta model type.
		ManagedModel managedModel = this.getModelInstances( monitoringContext );
		if( managedModel == null ) {
			
			// A null managed model is logged and returned as null, not as an empty array.
			LOG.warn("No model instance found!");
			return null;
		}
		return managedModel.getModelInstances( metaModelTypeID );
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getAttributeValue(com.zallador.cmp.provider.context.MonitoringContext, java.lang.String, java.lang.String, java.lang.String)
	 */
	public AttributeValue getAttributeValue(MonitoringContext monitoringContext, String metaModelTypeID, String modelInstanceID,
			String attributeID) throws AttributeValueException {
		
		// The check comes before the cast below, so a bad context becomes AttributeValueException
		// instead of ClassCastException.
		try {
			this.validateApamaMonitoringContext( monitoringContext );
		} catch (MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		ApamaAttributeValues apamaAttributeValues = new ApamaAttributeValues((ApamaMonitoringContext) monitoringContext);
		try {
			// An AttributeValueException from the lookup passes through unchanged; only
			// MonitoringContextException needs wrapping.
			return apamaAttributeValues.getAttributeValue(metaModelTypeID, modelInstanceID, attributeID);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.cmp.provider.MonitoringProvider#getAttributeValues(com.zallador.cmp.provider.context.MonitoringContext,
	 *  com.zallador.cmp.provider.attribute.AttributeQuery)
	 */
	public AttributeResult getAttributeValues(MonitoringContext monitoringContext, AttributeQuery attributeQuery)
			throws AttributeValueException {
		
		try {
			this.validateApamaMonitoringContext( monitoringContext );
		} catch (MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		ApamaAttributeValues attributeValues;
		try {
			// A new ApamaAttributeValues is built on each call, so no query state is carried from
			// one request to the next.
			attributeValues = new ApamaAttributeValues((ApamaMonitoringContext) monitoringContext);
			return attributeValues.getAttributeValues(attributeQuery);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
	}

	/**
	 * Checks that the monitoringContext is of expected type and that it is valid  
	 * @param monContext monitoring context
	 * @throws MonitoringContextException
	 */
	private  void validateApamaMonitoringContext( MonitoringContext monContext) throws MonitoringContextException {
		
		// Null is tested separately because instanceof would also reject null, and the two cases
		// report different messages.
		if (monContext == null) {
			throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0001"));
		} else {
			
			//Check the type
			if (!(monContext instanceof ApamaMonitoringContext)) {
				throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0002"));
			}
		}
	}
	/**
	 * Validates Apama input context object contains valid data
	 * @param contextInputObject
	 * @throws MonitoringContextException
	 */
	public void validateApamaInputContext(Object contextInputObject) throws MonitoringContextException {
		
		// Null, wrong type, empty host and non-positive port are checked in that order, so only
		// the first failing condition is reported.
		if (contextInputObject == null) {
			throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0003"));
		} else {
			//Check the type is ApamaInputContext
			if (!(contextInputObject instanceof ApamaInputContext)) {
				throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0004"));
			}
			
			ApamaInputContext inputContext = (ApamaInputContext) contextInputObject;
			String host = inputContext.getHost();
			// The port is read as a long; any value above zero passes, and no upper bound is
			// applied here.
			long port = inputContext.getPort();
		
			if (host == null || host.isEmpty()) {
				throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0005"));
			} 
			if (port <= 0) {
				throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPAPME0006"));
			}
		}
	}
}

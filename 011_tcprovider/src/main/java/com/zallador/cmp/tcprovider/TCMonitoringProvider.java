/*
 * Entry point that a monitoring framework calls to reach a TC server. An input context is checked
 * and turned into a direct or TMS monitoring context, and later calls take that context back.
 * Before any work, most calls check that the context is one of those two kinds, and they wrap
 * every failure in the exception type of their own interface method. Meta model requests return
 * one shared meta model. Model and attribute requests build a new TCModelInstance or
 * TCAttributeValues for each call.
 */
package com.zallador.cmp.tcprovider;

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
import com.zallador.cmp.tcprovider.attribute.TCAttributeValues;
import com.zallador.cmp.tcprovider.context.DirectMonitoringContext;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.context.TMSMonitoringContext;
import com.zallador.cmp.tcprovider.metamodel.TCMetaModel;
import com.zallador.cmp.tcprovider.model.ModelDefines;
import com.zallador.cmp.tcprovider.model.TCModelInstance;
import com.zallador.cmp.tcprovider.ping.TCProviderPing;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TCMonitoringProvider implements MonitoringProvider {
	private static final Logger LOG = LogManager.getLogger(TCMonitoringProvider.class);
	
	/**
	 * The input must pass validateTCInputContext first. Only the exact, case-sensitive connection
	 * type "Direct" gives a direct context; any other value, including null, gives a TMS context.
	 */
	@Override
    public MonitoringContext createMonitoringContext(Object inputContext) throws MonitoringContextException {

		validateTCInputContext(inputContext);
		if ("Direct".equals(((TCInputContext)inputContext).getConnectionType())) {
			DirectMonitoringContext context = new DirectMonitoringContext((TCInputContext)inputContext);
			LOG.trace("Created an instance of DirectMonitoringContext.");
			return context;
		} else {
			TMSMonitoringContext context = new TMSMonitoringContext((TCInputContext)inputContext);
			LOG.trace("Created an instance of TMSMonitoringContext.");
			return context;
		}        
    }

	/**
	 * The context is not validated here: anything that is not a TMS context is cast to
	 * DirectMonitoringContext, so callers should pass only contexts that createMonitoringContext
	 * returned.
	 */
	@Override
	public void destroyMonitoringContext(MonitoringContext monitoringContext)
			throws MonitoringContextException {

		if (monitoringContext instanceof TMSMonitoringContext) 
			((TMSMonitoringContext)monitoringContext).destroyContext();
		else
			((DirectMonitoringContext)monitoringContext).destroyContext();
	}

	/**
	 * The context is only checked, never read; the same TCMetaModel result is returned for every
	 * valid context.
	 */
	@Override
	public MetaModel getMetaModel(MonitoringContext monitoringContext)
			throws MetaModelException {
		try {
			validateTCMonitoringContext(monitoringContext);
		} catch (MonitoringContextException ex) {
			throw new MetaModelException(ex);
		}
		return TCMetaModel.getMetaModel();
	}

	@Override
	public MetaModelType getMetaModel(MonitoringContext monitoringContext,
			String metaModelTypeID) throws MetaModelException {

		// The type ID is checked before the context, so a null ID fails with CMPTCME0008 even when
		// the context is invalid too.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new MetaModelException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0008"));
		}
		MetaModel metaModel = getMetaModel(monitoringContext);
		if (metaModel == null)
			return null;
		return metaModel.getMetaModelType(metaModelTypeID);
	}

	@Override
	public boolean ping(MonitoringContext monitoringContext)
			throws PingException {


		// Catching Exception turns validation errors, ping failures and runtime errors alike into
		// a PingException.
		try {
			validateTCMonitoringContext(monitoringContext);
			TCProviderPing tcPing = new TCProviderPing(monitoringContext);
			return tcPing.ping();
		}
		catch (Exception ex) {
			throw new PingException(ex);
		}
	}

	@Override
	public Long getPingTime(MonitoringContext monitoringContext)
			throws PingException 
			{
		// Called only for its side effect and its exception; the true/false result is discarded,
		// and the time is then read from the context's ping object.
		ping(monitoringContext);
		return monitoringContext.getPingObject().getPingTime();		
	}

	@Override
	public ManagedModel getModelInstances(MonitoringContext monitoringContext)
			throws ModelException {
		// Both context validation failures and I/O errors from building the model come back as
		// ModelException.
		try {
			validateTCMonitoringContext(monitoringContext);
			TCModelInstance modelInstance = new TCModelInstance(monitoringContext);
			return modelInstance.getModelInstances();
		} catch (MonitoringContextException ex) {
			throw new ModelException(ex);
		}
		catch (IOException ie) {
			throw new ModelException(ie);
		}
	}

	@Override
	public ModelInstance[] getModelInstances(
			MonitoringContext monitoringContext, String metaModelTypeID)
			throws ModelException {

		// A null model is reported on standard output and gives a null array, not an exception.
		ManagedModel managedModel = getModelInstances(monitoringContext);
		if (managedModel == null) {
			System.out.println("No model instance found!");
			return null;
		}
		return managedModel.getModelInstances(metaModelTypeID);
	}

	@Override
	public AttributeValue getAttributeValue(
			MonitoringContext monitoringContext, String metaModelTypeID,
			String modelInstanceID, String attributeID)
			throws AttributeValueException {

		// Validation comes before TCAttributeValues is built; that constructor also rejects a null
		// context.
		try {
			validateTCMonitoringContext(monitoringContext);
		}
		catch(MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		TCAttributeValues tcAttributeValues = new TCAttributeValues(monitoringContext);
		try {
			return tcAttributeValues.getAttributeValue(metaModelTypeID, modelInstanceID, attributeID);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
	}

	/**
	 * Same as the single-attribute method, but the whole query goes through unchanged.
	 */
	@Override
	public AttributeResult getAttributeValues(
			MonitoringContext monitoringContext, AttributeQuery attributeQuery)
			throws AttributeValueException {

		try {
			validateTCMonitoringContext(monitoringContext);
		}
		catch(MonitoringContextException ex) {
			throw new AttributeValueException(ex);
		}
		try {
			TCAttributeValues attributeValues = new TCAttributeValues(monitoringContext);
			return attributeValues.getAttributeValues(attributeQuery);
		} catch (MonitoringContextException e) {
			throw new AttributeValueException(e);
		}
	}
	
    /**
     * CMPTCME0001 is for a null context and CMPTCME0002 for any context type other than the two
     * this provider creates.
     */
    private void validateTCMonitoringContext(MonitoringContext monContext) throws MonitoringContextException
    {
        if(monContext == null)
            throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0001"));
        if(!(monContext instanceof TMSMonitoringContext) && !(monContext instanceof DirectMonitoringContext))
            throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0002"));
    }
    
    /**
     * Checks run in a fixed order, so only the first failure is reported: null (0003), wrong type
     * (0004), null or empty host (0005), then a port of zero or below (0006).
     */
    public void validateTCInputContext(Object contextInputObject) throws MonitoringContextException {
    	if (contextInputObject == null) 
    		throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0003"));
    	if (!(contextInputObject instanceof TCInputContext)) 
    		throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0004"));
    	TCInputContext inputContext = (TCInputContext) contextInputObject;
		String host = inputContext.getHost();
		long port = inputContext.getPort();
		if (null == host || host.isEmpty())
			throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0005"));
		if (port <= 0)
			throw new MonitoringContextException(ModelDefines.messageFormatter.getFormattedMessage("CMPTCME0006"));
    }

}

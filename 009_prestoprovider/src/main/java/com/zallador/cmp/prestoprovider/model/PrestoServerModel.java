/*
 * Turns a Presto server reachable through a PrestoMonitoringContext into a single ModelInstance
 * and answers attribute queries for it. The instance carries a fixed meta model type, an ID built
 * from the context instance ID, and host and port properties. getAttributeValues takes a list of
 * instance IDs and answers only for the one equal to this server's ID. Each attribute is resolved
 * by name through PrestoServerModelAttribute and read from a ping, from the context's system info
 * map or from its overview map. A failure for one attribute is recorded on that AttributeValue
 * instead of being thrown.
 */
package com.zallador.cmp.prestoprovider.model;

import com.zallador.cmp.prestoprovider.PrestoErrorKeys;
import com.zallador.cmp.prestoprovider.ResourceMessageFormatter;
import com.zallador.cmp.prestoprovider.context.PrestoInputContext;
import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.util.DefaultResult;
import com.zallador.cmp.provider.util.Result;
import com.zallador.cmp.provider.util.ResultStatus;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PrestoServerModel represents a Java object type entity in the Model/Managed Resources perspective.
 * <p>
 * The object is created with reference to a well known server instance as represented by
 * {@link PrestoMonitoringContext}. Properties such as name, type etc are known and hard coded.
 * Additional properties are built dynamically and may contain attributes of interest.
 * </p>
 */
public class PrestoServerModel {

	private static final Logger LOG = LogManager.getLogger(PrestoServerModel.class); 
	
	public static final String MODELTYPE_PRESTOSERVER = "com.zallador.presto";

	/** Monitoring context represents the communication media for the model with the target */
	private PrestoMonitoringContext monitoringContext;

	/**
	 * A null context is rejected here, so the later methods use monitoringContext without null
	 * checks.
	 */
	public PrestoServerModel(PrestoMonitoringContext context) {
		if (context == null) {
			throw new IllegalArgumentException(ResourceMessageFormatter.get(
					PrestoErrorKeys.CMPJBPE0007));
		}
		this.monitoringContext = context;
	}

	protected PrestoMonitoringContext getMonitoringContext() {
		return monitoringContext;
	}	

	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException{
		return createModelInstance();
	}

	private ModelInstance createModelInstance() throws MonitoringContextException {

		ModelInstance serverModelInstance = new ModelInstance();
		serverModelInstance.setMetaModelType(MODELTYPE_PRESTOSERVER);
		serverModelInstance.setModelInstanceID(getModelInstanceID());
		serverModelInstance.setModelName(getModelInstanceName());
		serverModelInstance.setModelInstanceProperties(getModelInstanceProperties());
		
		return serverModelInstance;
	}
	
	/**
	 * The port is stored as a string, so port 8080 becomes the property value "8080".
	 */
	public Properties getModelInstanceProperties() throws MonitoringContextException{

		Properties prestoServerProperties = new Properties();
		PrestoInputContext inputContext = monitoringContext.getInputToContext();
		prestoServerProperties.put("PrestoHost", inputContext.getHostName());
		prestoServerProperties.put("PrestoPort", String.valueOf(inputContext.getPort()));
		
		return prestoServerProperties;
	}
	
	public String getModelInstanceName() throws MonitoringContextException {
		return getMonitoringContext().getInstanceID();
	}


	/**
	 * For example, a context instance ID "abc" gives "com.zallador.presto;abc;Presto".
	 * getAttributeValues recomputes this and compares with equals, so it must stay stable across
	 * calls.
	 */
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_PRESTOSERVER);
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(monitoringContext.getInstanceID());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append("Presto");
		return instanceID.toString();
	}

	public AttributeResultByObject getAttributeValues(String [] modelInstanceListToQuery, 
					String[] attributesListToQuery)
						throws AttributeValueException, MonitoringContextException {

		// A null list throws, while null entries inside the instance list are simply skipped.
		if (modelInstanceListToQuery == null) {

			throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0037));
		}

		if (attributesListToQuery == null) {

			throw new AttributeValueException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0038));
		}
		
		AttributeResultByObject attrResultByObject = new AttributeResultByObject();
		
		// IDs that do not match this server are left out of the result, so a list that holds only
		// other IDs yields an empty AttributeResultByObject.
		for (String modelInstanceID : modelInstanceListToQuery) {

			if (modelInstanceID != null && modelInstanceID.equals(getModelInstanceID())) {
				
				AttributeValue[] avals = getAttributeValues(attributesListToQuery); 
				attrResultByObject.addAttributeValueToResult(modelInstanceID, avals);
			}
		}
		return attrResultByObject;
	}

	protected AttributeValue[] getAttributeValues(String[] attributesList)
							throws MonitoringContextException, AttributeValueException {

		// The result array holds one entry per requested attribute, in the same order. The
		// prepared AttributeValue is used only when getAttributeValue throws, and then it carries
		// the exception text.
		AttributeValue[] attrValues = new AttributeValue[attributesList.length];

		for (int count = 0; count < attributesList.length; count++) {

			AttributeValue attrValue = new AttributeValue();
			attrValue.setAttrID(attributesList[count]);
			try {
				attrValues[count] = getAttributeValue(attributesList[count]);
			} catch (Exception ex) {
				attrValue.setAttrException(ex.toString());
				attrValues[count] = attrValue;
			}
		}
		
		return attrValues;
	}
	
	protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
		
		AttributeValue attrValue = new AttributeValue();
		attrValue.setAttrID(attributeName);
		
		// An unknown or mis-cased name, such as objectstatus, resolves to NA and is reported as
		// not implemented rather than thrown.
		PrestoServerModelAttribute psma = PrestoServerModelAttribute.safeValueOf(attributeName);
		
		switch (psma) {
		
			case NA :
				attrValue.setAttrValue(null);
				attrValue.setAttrException("PrestoServerModel.getAttributeValue Not Implemented");
				break;
				
			case ObjectStatus :
				// ObjectStatus pings the server at query time. Its value is the string true or
				// false, and the message of any ping exception is attached.
				Result<Boolean, String> res = getObjectStatusResult();
				attrValue.setAttrValue(String.valueOf(res.get()));
				if (res.getException() != null) attrValue.setAttrException(res.getException().getLocalizedMessage());
			    break;
			
			case MaxCurrentThreads:
			case NoCurrentThreads:
			case JvmCommittedMemory:
			case JvmMaxMemory:
			case JvmUsedMemory:
				try {
					// Thread and JVM memory attributes are read from the system info map by the
					// enum key; for example, JvmUsedMemory looks up jvm-memory-stat.used-memory. A
					// missing key yields "0".
					Map<String, String> map = monitoringContext.getSystemInfoMap();
					String val = map.get(psma.getKey());
					if (val == null) val = "0";
					attrValue.setAttrValue(val);
				} catch (Exception e) {
					attrValue.setAttrException(e.getMessage());
				}
				break;
			// The remaining attributes, all of them NoOf counts, are read from the overview map;
			// for example, NoOfMashups looks up MASHUP. A missing entry also becomes "0", so an
			// absent entry and a zero count look the same.
			default:
				try {
					Map<String, String> map = monitoringContext.getOverViewMap();
					String val = map.get(psma.getKey());
					if (val == null) val = "0";
					attrValue.setAttrValue(val);
				} catch (Exception e) {
					attrValue.setAttrException(e.getMessage());
				}				
				break;
		}

		return attrValue;
	}

	/**
	 * Gets the status of the PrestoServer. Is it available or not.
	 * 
	 * @return true if server is available else false.
	 * @throws Exception in case status cannot be retrieved.
	 */
	public boolean getObjectStatus() throws Exception {

		return monitoringContext.ping();
	}
	
	/**
	 * A ping that returns false still gets status OK, with an informational message. Only a thrown
	 * exception sets ERROR, with the value false and the exception kept.
	 */
	protected Result<Boolean, String> getObjectStatusResult() {
		
		DefaultResult<Boolean, String> res = new DefaultResult<>();
		
		try {
			res.set(getObjectStatus());
			res.setStatus(ResultStatus.OK);
			if (!res.get()) res.setInfo(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0050));	
		} catch (Exception e) {
			res.set(Boolean.FALSE);
			res.setStatus(ResultStatus.ERROR);
			res.setException(e);
			res.setInfo(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0050, e.getLocalizedMessage()));
		}
		
		return res;
	}	
}

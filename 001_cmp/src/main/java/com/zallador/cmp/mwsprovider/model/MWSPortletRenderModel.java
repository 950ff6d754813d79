package com.zallador.cmp.mwsprovider.model;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;

import java.text.MessageFormat;
import java.util.Properties;

// CHECKSTYLE:OFF
/**
 * The class determines the model instance which needs to be added to the modeling runtime.
 * 
 * The model instance data consists of the following:
 * 
 * modelMetaModelType: com.zallador.mws.portlet.render
 * modelInstanceID: Value of modelMetaModeltype + ; + MWS instance id + ; + model instance name.
 * modelInstanceName: This is JMX MBean service=Portlet,id1=Render is being monitored.
 * JMXName: service=Portlet,id1=Render,id2={model instance name}.
 * 
 */
public class MWSPortletRenderModel {

	/**
	 * Appending JMX_MODELTYPE_SUFFIX to this gives the prefix that getNameFromMbeanName strips and
	 * getJMXAttributesQueryString puts back, so the two must stay in step.
	 */
	public static final String JMX_MODELTYPE = "com.zallador.mws:service=Portlet,id1=Render";
	public static final String MODELTYPE_MWSPORTLETRENDER = "com.zallador.mws.portlet.render";

	private static final String JMX_MODELTYPE_SUFFIX = ",id2=";
	/**
	 * Added to every model instance name and removed by length in getNamefromModelInstanceID, so
	 * changing it changes how existing instance IDs are parsed.
	 */
	private static final String NAME_PREFIX = "Render_";

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	private MWSMonitoringContext mwsContext;

	/**
	 * Constructs MWSPortletRenderModel.
	 * 
	 * @param context
	 * @throws IllegalArgumentException
	 *             - if MWSMonitoringContext is null.
	 */
	public MWSPortletRenderModel(MWSMonitoringContext context) {

		// Rejecting null here lets getModelInstanceID use mwsContext without a check.
		if (context == null)
			throw new IllegalArgumentException(messageFormatter.getFormattedMessage("CMPMWSE0023"));

		mwsContext = context;
	}

	/**
	 * Returns the model instance of Portlet render.
	 * 
	 * @param modelIdentifier
	 * @return the model instance
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	public ModelInstance getModelInstance(String modelIdentifier) throws ModelException, MonitoringContextException {

		ModelInstance mwsServerInstance = new ModelInstance();
		mwsServerInstance.setMetaModelType(MODELTYPE_MWSPORTLETRENDER);

		// model instance id
		String name = getModelInstanceName(modelIdentifier);
		mwsServerInstance.setModelInstanceID(getModelInstanceID(name));
		mwsServerInstance.setModelName(getModelInstanceName(modelIdentifier));

		// model instance properties
		mwsServerInstance.setModelInstanceProperties(getModelInstanceProperties(modelIdentifier));

		return mwsServerInstance;
	}

	private String getNameFromMbeanName(String mbeanName) {
		// The limit of 2 splits only at the first match, so everything after ",id2=" is kept
		// whole. Example: "com.zallador.mws:service=Portlet,id1=Render,id2=view" gives "view". A
		// null mbeanName throws NullPointerException.
		String[] names = mbeanName.split(JMX_MODELTYPE + JMX_MODELTYPE_SUFFIX, 2);
		// When the prefix is absent or nothing follows it, the full MBean name becomes the name.
		if ((names.length > 1) && (names[1] != null) && !names[1].isEmpty())
			return names[1];

		else
			return mbeanName;
	}

	/*
	 * Local Name: getModelInstanceProperties Params: String
	 * modelIdentifier Return type: Properties Exceptions: None
	 */
	public Properties getModelInstanceProperties(String modelIdentifier) {
		Properties modelProperties = new Properties();

		// The identifier is stored as given, not the derived name; Properties rejects a null value
		// with NullPointerException.
		modelProperties.put("MBeanName", modelIdentifier);
		return modelProperties;
	}

	/*
	 * Local Name: getModelInstanceName Params: String modelIdentifier Return type:
	 * String Exceptions: None
	 */
	public String getModelInstanceName(String modelIdentifier) {
		// Never null or empty, since the prefix is always added: "view" becomes "Render_view".
		return NAME_PREFIX + getNameFromMbeanName(modelIdentifier);
	}

	/*
	 * Local Name: getModelInstanceID Params: String name Return type: String
	 * Exceptions: None
	 */
	public String getModelInstanceID(String name) {
		if ((name == null) || name.isEmpty())
			return null;

		StringBuilder instanceID = new StringBuilder();
		instanceID.append(MODELTYPE_MWSPORTLETRENDER);
		instanceID.append(";");
		// Example: "Render_view" gives "com.zallador.mws.portlet.render;<MWS instance
		// id>;Render_view".
		instanceID.append(mwsContext.getInstanceID());
		instanceID.append(";");
		instanceID.append(name);

		return instanceID.toString();
	}

	/*
	 * Local Name: getModelInstanceRelation Params: String modelIdentifier Return
	 * type: ModelInstanceRelation Exceptions: None
	 */

	public ModelInstanceRelation getModelInstanceRelation(String modelIdentifier) {
		MWSServerModel serverModel = new MWSServerModel(mwsContext);
		ModelInstanceRelation instanceRelation = new ModelInstanceRelation();
		// The MWS server instance is the parent and this render instance the child.
		instanceRelation.setRelationType(RelationType.PARENTCHILD);
		instanceRelation.setPrimaryInstanceID(serverModel.getModelInstanceID());
		instanceRelation.setSecondaryInstanceID(getModelInstanceID(getModelInstanceName(modelIdentifier)));

		return instanceRelation;
	}

	/*
	 * Local Name: getModelInstanceIDFromJMXName Params: String modelIdentifier
	 * Return type: String Exceptions: None Desc: returns model instance id from JMX
	 * Name
	 */
	public String getModelInstanceIDFromJMXName(String modelIdentifier) {
		String name = getModelInstanceName(modelIdentifier);
		return getModelInstanceID(name);

	}

	/*
	 * Local Name: getNamefromModelInstanceID Params: String modelInstanceID Param
	 * type: String Return type: String Exceptions: None Desc: Extracts the mbean
	 * name (without the name prefix) from the model instance id.
	 */
	public String getNamefromModelInstanceID(String modelInstanceID) {
		if ((modelInstanceID == null) || modelInstanceID.isEmpty())
			return null;

		// The limit of 3 keeps any ';' inside the name in the third field. The ID must hold at
		// least two ';', or splits[2] throws ArrayIndexOutOfBoundsException.
		String[] splits = modelInstanceID.split(";", 3);
		if ((splits[2] == null) || splits[2].isEmpty())
			return splits[2];
		else
			return splits[2].substring(NAME_PREFIX.length());
	}

	// Builds the JMX query for the given attributes of each given model instance.
	public String getJMXAttributesQueryString(String[] modelInstanceList, String[] attributesList)
			throws AttributeValueException {
		if ((modelInstanceList == null) || (attributesList == null))
			throw new AttributeValueException(messageFormatter.getFormattedMessage("CMPMWSE0024"));

		StringBuffer queryString = new StringBuffer();
		for (String modelInstanceID : modelInstanceList) {
			String name = getNamefromModelInstanceID(modelInstanceID);
			// Instance IDs that yield no name are skipped, so an empty or fully skipped list gives
			// an empty string.
			if ((name != null) && !name.isEmpty()) {
				// Each entry reads
				// objectName=<JMX_MODELTYPE>,id2=view<[name=A,jmxAttr=A]...><reset=false>; entries
				// follow each other with no separator.
				queryString.append("objectName=").append(JMX_MODELTYPE).append(JMX_MODELTYPE_SUFFIX).append(name)
						.append('<');
				for (String attributeName : attributesList) {
					queryString.append(MessageFormat.format("[name={0},jmxAttr={1}]", attributeName, attributeName));
				}

				queryString.append('>');
				queryString.append("<reset=false>");
			}
		}

		return queryString.toString();
	}
	// CHECKSTYLE:ON
}

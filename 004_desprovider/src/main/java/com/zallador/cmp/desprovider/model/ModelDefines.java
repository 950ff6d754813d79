package com.zallador.cmp.desprovider.model;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines the static fields for the models defined by this DESProvider.
 */
public class ModelDefines {
	private static final Logger LOG = LogManager.getLogger(ModelDefines.class);
	
		// field and property names 

		/** Separates id values in the model instance id
		 * 
		 * IMPORTANT NOTE:
		 * To add id, use ";" between the fields which are part of the instance identifier
		 * This field is also used to parse the id of the model instance back into different fields.
		 */
		public static final String FIELD_ID_SEPARATOR = ";";
	
		/**
		 * The trailing ":" lets getObjectName append the key properties directly.
		 */
		public static final String MBEAN_DOMAIN = "com.zallador.events.routing:";
		public static final String CATEGORY_INFORMATION = "Information";
		public static final String CATEGORY_SERVICES = "Services";
		public static final String CATEGORY_QUEUE = "Queues";
		public static final String CATEGORY_SUBSCRIBERS = "Subscribers";
		
		public static ObjectName getObjectName(String modelInstanceId) {
			// Example: id "a;b;k=v" becomes "com.zallador.events.routing:k=v".
			String name = MBEAN_DOMAIN + modelInstanceId.substring(modelInstanceId.lastIndexOf(ModelDefines.FIELD_ID_SEPARATOR)+1);
			ObjectName on = null;
			try {
				on = new ObjectName(name);
			} catch (MalformedObjectNameException e) {
				// A malformed name is only logged, so callers receive null.
				LOG.error(e.getMessage());
			}
			return on;
		}
	
}

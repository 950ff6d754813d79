/*
 * Turns one JMX ObjectName into a ModelInstance. ObjectNameWrapper reads the domain, a key name
 * and its value from the ObjectName once, at construction, and combines them with the filter name
 * into a meta type name. JMXObjectNameModel builds the instance from the wrapper on the first call
 * to getModelInstance and caches it.
 */
package com.zallador.cmp.jmxprovider.model;

import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.jmxprovider.metamodel.JmxMetaModel;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.Properties;

import javax.management.ObjectName;

public class JMXObjectNameModel {

	private JmxMonitoringContext jmxMonitoringContext;
	private ObjectNameWrapper objectNameWrapper;
	private ModelInstance modelInstance;

	public JMXObjectNameModel(JmxMonitoringContext jmxContext,
			ObjectName objectName) {
		this.jmxMonitoringContext = jmxContext;
		this.objectNameWrapper = new ObjectNameWrapper(objectName,
				this.jmxMonitoringContext.getFilterName());
	}
	
	/**
	 * With this constructor no wrapper exists. getModelInstance returns the given instance
	 * unchanged, while getModelType, getDomain and getObjectNameWrapper need the ObjectName
	 * constructor.
	 */
	public JMXObjectNameModel(JmxMonitoringContext jmxContext, ModelInstance aModelInstance) {
		this.jmxMonitoringContext = jmxContext;
		this.modelInstance = aModelInstance;
	}

	/**
	 * Returns the model instance, creating it from the ObjectName on first use.
	 */
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
		if (modelInstance == null) {
			modelInstance = createModelInstance();
		}
		return modelInstance;
	}

	/**
	 * The type string from getModelType is reused inside the instance ID, so the two always agree.
	 */
	private ModelInstance createModelInstance() throws MonitoringContextException {

		ModelInstance modelInstance = new ModelInstance();
		modelInstance.setMetaModelType(getModelType());
		modelInstance.setModelInstanceID(getModelInstanceID());
		modelInstance.setModelName(getObjectNameWrapper().getName());		
		modelInstance.setModelInstanceProperties(getModelInstanceProperties());
		return modelInstance;
	}

	public String getModelType() {
		return getObjectNameWrapper().getMetaModelTypeName();
	}
	
	/**
	 * Format is metaType;instanceID;objectName, e.g.
	 * "com.zallador.jmx.srv.d.type.Memory;inst1;d:type=Memory".
	 */
	private String getModelInstanceID() {
		return getModelType() + JmxMetaModel.ObjectNameSeparator
				+ jmxMonitoringContext.getInstanceID()
				+ JmxMetaModel.ObjectNameSeparator
				+ getObjectNameWrapper().getName();
	}

	private Properties getModelInstanceProperties() {
		return null;
	}

	public ObjectNameWrapper getObjectNameWrapper() {
		return objectNameWrapper;
	}
	
	String getDomain() {
		return getObjectNameWrapper().getDomain();
	}
	
	public static class ObjectNameWrapper {
		private String filterName;
		private ObjectName objectName;
		private String domain;
		private String name;
		private String mBeanType;
		private String type;
		private String metaModelTypeName;

		/**
		 * The filter name must be set before populateType runs, because populateType reads the
		 * field. mBeanType starts empty, but every branch of populateType overwrites it.
		 */
		ObjectNameWrapper(ObjectName objectName, String filterName) {
			this.mBeanType = "";
			setObjectName(objectName);
			setName(objectName.toString());
			setFilterName(filterName);
			populateType(objectName);
		}

		private void populateType(ObjectName objectName) {
			setDomain(objectName.getDomain());
			String filterString = filterName.isEmpty() ? filterName : JmxMetaModel.TypeNameSeparator
					+ filterName;
			
			// The "type" key takes precedence over "j2eeType". For "d:type=Memory,j2eeType=X" the
			// key name is "type" and the value is "Memory".
			type = objectName.getKeyProperty(JmxMetaModel.MBeanType);
			if (type != null) {
				mBeanType = JmxMetaModel.MBeanType;				
			} else {
				type = objectName.getKeyProperty(JmxMetaModel.MBeanJ2EEType);
				// mBeanType is set before the value is known to exist. The fallback below replaces
				// it when the ObjectName has no j2eeType key.
				mBeanType = JmxMetaModel.MBeanJ2EEType;
				if (type == null) {
					// no type key: use the first key of the canonical name
					String[] parts = objectName.getCanonicalName().split(":");
					// The canonical name lists keys in lexical order, so this is the
					// alphabetically first key, not the first key as written. "d:name=x,b=y" has
					// the canonical form "d:b=y,name=x" and gives key "b" and value "y".
					String keyVal1 = parts[1].split(",")[0];
					String keyVal1Parts[] = keyVal1.split("=");
					mBeanType = keyVal1Parts[0];
					type = keyVal1Parts[1];				
					
				}
			}
			
			// The key name is part of the type name. Filter "srv", domain "d" and "type=Memory"
			// give "com.zallador.jmx.srv.d.type.Memory".
			metaModelTypeName = JmxMetaModel.META_TYPE_PREFIX + filterString
					+ JmxMetaModel.TypeNameSeparator + domain + JmxMetaModel.TypeNameSeparator
					+ mBeanType + JmxMetaModel.TypeNameSeparator + type;			
		}

		public String getFilterName() {
			return filterName;
		}

		public void setFilterName(String filterName) {
			this.filterName = filterName;
		}

		public ObjectName getObjectName() {
			return objectName;
		}

		public void setObjectName(ObjectName objectName) {
			this.objectName = objectName;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDomain() {
			return domain;
		}

		public void setDomain(String aDomain) {
			this.domain = aDomain;
		}

		public String getMetaModelTypeName() {
			return metaModelTypeName;
		}

		public String getType() {
			return type;
		}
		
		public String getmBeanType() {
			return mBeanType;
		}
	}
}

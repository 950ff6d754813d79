/*
 * Builds a new MetaModel from a JmxMonitoringContext on every getMetaModel call. It checks the
 * connection with a ping, sets the model's identity fields from the filter name, and adds a root
 * type. It then adds one type for each domain and type pair the context lists, with a parent-child
 * relation from the root to each. Every type carries a boolean ObjectStatus attribute. Non-root
 * types also carry attributes built from the context's MBean attribute info for their type.
 */
package com.zallador.cmp.jmxprovider.metamodel;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelAttribute;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelRelation;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.provider.relation.RelationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;

public class JmxMetaModel {
	
	public static final String META_TYPE_PREFIX = "com.zallador.jmx";
	public static final String MetaModelID_Prefix = "JMX-";
	public static final String MetaModelName_Prefix = "JMX Model-";
	public static final String ProductVersion = "10.1";
	public static final String MetaModelVersion = "1.0";
	public static final String MetaModelDescription = "Meta Model for JMX-";
	public static final String RootModelTypeName_Suffix = ".JMX";
	public static final String MetaModelDescription_Prefix = "Meta Model for ";
	public static final String ObjectStatus = "ObjectStatus";
	public static final String MBeanType = "type";
	public static final String MBeanJ2EEType = "j2eeType";

	public static final String TypeNameSeparator = ".";
	public static final String ObjectNameSeparator = ";";
	public static final String Space = " ";
	
	private JmxMonitoringContext jmxMonitoringContext;

	public JmxMetaModel(JmxMonitoringContext monitoringContext) {
		jmxMonitoringContext = monitoringContext;
	}

	public MetaModel getMetaModel() throws MetaModelException {
		return createMetaModel();
	}

	private MetaModel createMetaModel() throws MetaModelException {

		// The ping runs before anything is read from the context. A false result and a
		// PingException both become a MetaModelException, so callers handle one exception type.
		try {
			if (!jmxMonitoringContext.ping()) {
				throw new MetaModelException(JmxMonitoringProvider.messageFormatter
						.getFormattedMessage("CMPJMXE0061"));
			}
		} catch (PingException e) {
			throw new MetaModelException(e.getMessage());
		}
		
		// The filter name must be non-null, because isEmpty is called on it here and in
		// createRootMetaModelType.
		String filterName = jmxMonitoringContext.getFilterName();
		MetaModel metaModel = new MetaModel();
		metaModel.setMetaModelID(MetaModelID_Prefix + filterName);
		metaModel.setMetaModelVersion(MetaModelVersion);
		metaModel.setProductVersion(ProductVersion);
		metaModel.setMetaModelName(MetaModelName_Prefix + filterName);
		metaModel.setMetaModelDescription(MetaModelDescription	+ filterName);
		// With an empty filter name the root type is the bare prefix; filter "srv" gives
		// "com.zallador.jmx.srv". createRootMetaModelType and JmxModelInstance build the same
		// string and must stay identical to it.
		metaModel.setRootModelType(META_TYPE_PREFIX + (filterName.isEmpty() ? filterName : TypeNameSeparator + filterName));

		MetaModelType rootMetaModelType = createRootMetaModelType();
		metaModel.addMetaModelType(rootMetaModelType);

		List<String> domains = jmxMonitoringContext.getDomains();
		// With no domain list the model holds only the root type and no relations.
		if (domains == null) {
			return metaModel;
		}

		for (String domain : domains) {
			// The type map must hold an entry for every listed domain, or the enhanced for loop
			// throws NullPointerException on the null list.
			Map<String, List<String>> types = jmxMonitoringContext.getMBeanTypes();
			for (String type : types.get(domain)) {
				MetaModelType typeModel = createMetaModelType(filterName, domain, type);
				metaModel.addMetaModelType(typeModel);
				// The relation links the two types by their meta type strings, root as primary and
				// the domain type as secondary.
				metaModel.addMetaModelRelation(new MetaModelRelation(
						RelationType.PARENTCHILD, rootMetaModelType
								.getMetaType(), typeModel.getMetaType()));
			}
		}

		return metaModel;
	}

	private MetaModelType createRootMetaModelType() throws MetaModelException {

		String filterName = jmxMonitoringContext.getFilterName();
		MetaModelType metaModelType = new MetaModelType();
		metaModelType.setMetaDescription(MetaModelDescription + filterName);
		// Filter "srv" gives the name "srv.JMX", and an empty filter gives ".JMX".
		metaModelType.setMetaName(filterName + RootModelTypeName_Suffix);
		metaModelType.setMetaType(META_TYPE_PREFIX + (filterName.isEmpty() ? filterName :TypeNameSeparator + filterName));
		metaModelType.setMetaVersion(MetaModelVersion);
		
		MetaModelAttribute metaModelAttribute = createObjectStatusAttribute(metaModelType.getMetaType());
		metaModelType.addMetaModelAttribute(metaModelAttribute);

		return metaModelType;
	}

	/**
	 * Every type gets the same ObjectStatus ID and name. Only the description differs, because it
	 * names the owning meta type.
	 */
	private MetaModelAttribute createObjectStatusAttribute(String modelTypeName) {
		MetaModelAttribute attribute = new MetaModelAttribute();
		attribute.setAttributeDescription("Object Status for " + modelTypeName);
		attribute.setAttributeID(ObjectStatus);
		attribute.setAttributeName(ObjectStatus);
		attribute.setAttributeType("boolean");
		attribute.setAttributeUnit("state");
		return attribute;
	}

	private MetaModelType createMetaModelType(String filterName, String domain, String type) throws MetaModelException {

		MetaModelType metaModelType = new MetaModelType();
		metaModelType.setMetaDescription(MetaModelDescription_Prefix + filterName + Space + domain + Space + type);
		// Unlike the meta type, the name keeps a leading separator when the filter is empty:
		// domain "d" and type "t" give ".d.t".
		metaModelType.setMetaName(filterName + TypeNameSeparator + domain + TypeNameSeparator + type);
		// As for the root, the separator goes before filterName only when it is not empty. Filter
		// "srv", domain "d" and type "t" give "com.zallador.jmx.srv.d.t". JmxModelInstance reads the
		// last two segments back as the instance lookup key.
		metaModelType.setMetaType(META_TYPE_PREFIX + (filterName.isEmpty() ? filterName : TypeNameSeparator + filterName) + TypeNameSeparator + domain + TypeNameSeparator + type);
		metaModelType.setMetaVersion(MetaModelVersion);
		
		MetaModelAttribute metaModelAttribute = createObjectStatusAttribute(metaModelType.getMetaType());
		metaModelType.addMetaModelAttribute(metaModelAttribute);

		List<MetaModelAttribute> attrs = createModelTypeAttribute(type);
		if (attrs == null || attrs.isEmpty()) {
			return metaModelType;
		}
		
		for (MetaModelAttribute ma : attrs) {
			metaModelType.addMetaModelAttribute(ma);
		}
		
		return metaModelType;
	}

	/**
	 * Builds one attribute per entry in the context's CMP attribute info for this type. A type
	 * with no entry there throws NullPointerException on iteration. The attribute unit is set to
	 * the same Java type string as the attribute type.
	 */
	private List<MetaModelAttribute> createModelTypeAttribute(String type) {

		List<MetaModelAttribute> mlist = new ArrayList<MetaModelAttribute>();
		List<MBeanAttributeInfo> details = jmxMonitoringContext.getTypeCmpAttributes().get(type);
		for (MBeanAttributeInfo detail : details) {
			MetaModelAttribute attribute = new MetaModelAttribute();
			String dname = detail.getName();
			String dtype = detail.getType();
			
			// A dotted name takes its description from the part before the first dot.
			// "HeapMemoryUsage.used" for type "Memory" gives "HeapMemoryUsage for Memory".
			if (!(dname.indexOf(TypeNameSeparator) < 0)) {
				attribute.setAttributeDescription(
						dname.substring(0, dname.indexOf(TypeNameSeparator)) + Space +
						"for" + Space + type);				
			} else {
				// Plain names take the description of the first JMX attribute of this type with
				// the same name.
				List<MBeanAttributeInfo> jattrs = jmxMonitoringContext.getTypeJmxAttributes().get(type);
				for (MBeanAttributeInfo info : jattrs) {
					if (info.getName().equals(dname)) {
						attribute.setAttributeDescription(info.getDescription());
						break;
					}
				}
				
				// This fallback covers both no matching JMX attribute and a match whose
				// description is null. Name "Uptime" and type "Runtime" give "Uptime for Runtime".
				if (attribute.getAttributeDescription() == null) {
					attribute.setAttributeDescription(dname + Space + "for" + Space + type);
				}
			}
			
			attribute.setAttributeID(dname);
			attribute.setAttributeName(dname);
			attribute.setAttributeType(dtype);
			attribute.setAttributeUnit(dtype);
			mlist.add(attribute);
		}
		
		return mlist;
	}
}

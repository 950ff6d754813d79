package com.zallador.cmp.provider.metamodel;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the type defines metatype. Each meta model type can have multiple
 * attributes and has type identidier and a version.
 *
 */

public class MetaModelType {
	private String metaModelTypeID; // id associated with the model which should be unique.
	private String metaModelTypeName; // stores the name of the metatype.
	private String metaModelTypeVersion; // stores the version of the metatype.
	/**
	 * ConcurrentHashMap keyed by attribute id; null keys and values are rejected.
	 */
	private ConcurrentHashMap<String, MetaModelAttribute> metaModelTypeAttributes; // attributes associated with the
																					// metatype
	private String metaModelTypeDescription; // description for the metatype.

	// To format the localized messages
	private ResourceMessageFormatter messageFormatter;

	/**
	 * Default constructor to create the ConcurrentHashMap for
	 * MetaTypeAttributes.This initialises the messageFormatter to parse the
	 * localized message string for error handling
	 */
	public MetaModelType() {
		// Leaves id, name and version null. MetaModel.addMetaModelType rejects this type until
		// setMetaType gives it a non-empty id.
		metaModelTypeAttributes = new ConcurrentHashMap<String, MetaModelAttribute>();
		messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Parametrized Constructor {@link MetaModelType}. With 4 parameters, this will
	 * initialise the MetaTypeID, MetaTypeName, MetaTypeVersion and the
	 * MetaTypeAttributes with the values specified. This also creates the
	 * messageFormatter.
	 * 
	 * @param metaTypeID         id of the metatype
	 * @param metaName           name of the metatype
	 * @param metaVersion        version of the metatype
	 * @param metaTypeAttributes attributes of the metatype
	 */
	public MetaModelType(String metaTypeID, String metaName, String metaVersion,
			ConcurrentHashMap<String, MetaModelAttribute> metaTypeAttributes) {
		// The description is not set here; it stays null until setMetaDescription is called.
		this.metaModelTypeID = metaTypeID;
		this.metaModelTypeName = metaName;
		this.metaModelTypeVersion = metaVersion;
		// The caller's map is stored as is, not copied, so later changes to it show up here. A
		// null map makes getMetaModelAttributes and addMetaModelAttribute throw
		// NullPointerException.
		this.metaModelTypeAttributes = metaTypeAttributes;
		messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Returns the type id, which MetaModel uses as its map key.
	 */
	public String getMetaType() {
		return metaModelTypeID;
	}

	public void setMetaType(String metaType) {
		this.metaModelTypeID = metaType;
	}

	public String getMetaName() {
		return metaModelTypeName;
	}

	public void setMetaName(String metaName) {
		this.metaModelTypeName = metaName;
	}

	public String getMetaVersion() {
		return metaModelTypeVersion;
	}

	public void setMetaVersion(String metaVersion) {
		this.metaModelTypeVersion = metaVersion;
	}

	/**
	 * To get all the attributes associated with the current metamodel type.
	 * 
	 * @return unmodifiable map of metamodel attributes
	 */
	public Map<String, MetaModelAttribute> getMetaModelAttributes() {
		// A read-only view of the live map, so later additions are visible to holders of it.
		return Collections.unmodifiableMap(metaModelTypeAttributes);
	}

	public String getMetaDescription() {
		return metaModelTypeDescription;
	}

	public void setMetaDescription(String metaDescription) {
		this.metaModelTypeDescription = metaDescription;
	}

	/**
	 * To add the metamodel attribute with the metamodel type.
	 * 
	 * @param metaModelAttribute user defined metamodel attribute object.
	 * @throws {@link MetaModelException}
	 */
	public void addMetaModelAttribute(MetaModelAttribute metaModelAttribute) throws MetaModelException {

		if (metaModelAttribute == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] { "MetaModelType.addMetaModelAttribute", "metaModelAttribute" }));
		}

		// An attribute with an existing id replaces the old one. A null attribute id makes put
		// throw NullPointerException.
		metaModelTypeAttributes.put(metaModelAttribute.getAttributeID(), metaModelAttribute);
	}

	@Override
	public String toString() {

		// Attributes print through the map's and each attribute's own toString, and values are
		// unquoted.
		StringBuilder metaModelTypeString = new StringBuilder();
		metaModelTypeString.append("{ ");
		metaModelTypeString.append("MetaModelType : {\"metaModelTypeID\" : ");
		metaModelTypeString.append(this.metaModelTypeID);
		metaModelTypeString.append(", \"metaModelTypeName\" : ");
		metaModelTypeString.append(this.metaModelTypeName);
		metaModelTypeString.append(", \"metaModelTypeVersion\" : ");
		metaModelTypeString.append(this.metaModelTypeVersion);
		metaModelTypeString.append(", \"metaModelTypeAttributes\" : ");
		metaModelTypeString.append(this.metaModelTypeAttributes);
		metaModelTypeString.append(", \"metaModelTypeDescription\" : ");
		metaModelTypeString.append(this.metaModelTypeDescription);
		metaModelTypeString.append("}");
		metaModelTypeString.append("}");

		return metaModelTypeString.toString();
	}

}

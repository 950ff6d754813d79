package com.zallador.cmp.provider.metamodel;

import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the metamodel definition for the monitor provider. Only metamodel can
 * have relations.
 *
 */

public class MetaModel {
	private String metaModelID;
	private String metaModelName;
	private String metaModelVersion;
	private String productVersion;
	private String metaModelDescription;
	/**
	 * Keyed by metatype id. ConcurrentHashMap rejects null keys and values, which is why the add
	 * and remove methods check the type and its id first.
	 */
	private ConcurrentHashMap<String, MetaModelType> modelTypes; // types associated with the metamodel.
	private ArrayList<MetaModelRelation> metaModelRelations; // relations between the meta model types
	// String containing the name of the metatype which is the root instance. Every
	// metamodel will have a root metatype
	private String rootModelType;

	// To format the localized messages
	private ResourceMessageFormatter messageFormatter;

	/**
	 * Default constructor to instantiate the MetaModelTypes and MetaModelRelation
	 * object.
	 */
	public MetaModel() {
		// Both constructors create the collections and the formatter, so the add, remove and get
		// methods never meet a null field.
		modelTypes = new ConcurrentHashMap<String, MetaModelType>();
		metaModelRelations = new ArrayList<MetaModelRelation>();
		messageFormatter = new ResourceMessageFormatter();
	}

	/**
	 * Parametrized constructor to initialise the MetaModel and MetaModelRelation
	 * objects
	 * 
	 * @param modelID
	 * @param modelName
	 * @param modelVersion
	 * @param productVersion
	 * @param modelDescription
	 */
	public MetaModel(String modelID, String modelName, String modelVersion, String productVersion,
			String modelDescription) {

		this.metaModelID = modelID;
		this.metaModelName = modelName;
		this.metaModelVersion = modelVersion;
		this.productVersion = productVersion;
		this.metaModelDescription = modelDescription;
		modelTypes = new ConcurrentHashMap<String, MetaModelType>();
		metaModelRelations = new ArrayList<MetaModelRelation>();
		messageFormatter = new ResourceMessageFormatter();
	}

	public String getMetaModelID() {
		return metaModelID;
	}

	public void setMetaModelID(String modelID) {
		this.metaModelID = modelID;
	}

	public String getMetaModelName() {
		return metaModelName;
	}

	public void setMetaModelName(String modelName) {
		this.metaModelName = modelName;
	}

	public String getMetaModelVersion() {
		return metaModelVersion;
	}

	public void setMetaModelVersion(String modelVersion) {
		this.metaModelVersion = modelVersion;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getMetaModelDescription() {
		return metaModelDescription;
	}

	public void setMetaModelDescription(String modelDescription) {
		this.metaModelDescription = modelDescription;
	}

	/**
	 * To get all the meta model type associated with the current metamodel,
	 * 
	 * @return unmodifiable map of metamodel types associated
	 */
	public Map<String, MetaModelType> getModelTypes() {
		// A read-only view, not a copy: types added or removed later still show through it.
		return Collections.unmodifiableMap(modelTypes);
	}

	/**
	 * To get all the metamodel relations defined
	 * 
	 * @return unmodifiable list of all metamodel relations defined.
	 */
	public List<MetaModelRelation> getMetaModelRelations() {
		// A read-only view of the live list, so later additions are visible to holders of it.
		return Collections.unmodifiableList(metaModelRelations);
	}

	/**
	 * To add {@link MetaModelType} to this Model
	 * 
	 * @param metaModelType
	 * @throws {@link MetaModelException}
	 */
	public void addMetaModelType(MetaModelType metaModelType) throws MetaModelException {

		// A null argument is reported through the localized message, with the method name and
		// parameter name as its arguments.
		if (metaModelType == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] { "MetaModel.addMetaModelType", "metaModelType" }));
		}

		String metaType = metaModelType.getMetaType();
		// A null id would make the map put throw NullPointerException. An empty id is rejected as
		// well.
		if (metaType == null || metaType.isEmpty()) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] { "MetaModel.addMetaModelType", "MetaType" }));
		}

		// A second type with the same id replaces the first without an error.
		modelTypes.put(metaType, metaModelType);
	}

	/**
	 * To remove {@link MetaModelType} from this Model
	 * 
	 * @param metaModelType
	 * @throws {@link MetaModelException}
	 */
	public void removeMetaModelType(MetaModelType metaModelType) throws MetaModelException {
		if (metaModelType == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] { "MetaModel.removeMetaModelType", "metaModelType" }));
		}
		String metaType = metaModelType.getMetaType();
		// Same checks as addMetaModelType. ConcurrentHashMap.remove with a null key would throw
		// NullPointerException.
		if (metaType == null || metaType.isEmpty()) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0000",
					new String[] { "MetaModel.removeMetaModelType", "MetaType" }));
		}

		modelTypes.remove(metaType);
	}

	/**
	 * To remove the metatype with id given
	 */
	public void removeMetaModelType(String metaID) throws MetaModelException {
		// No checks here: a null metaID throws NullPointerException from the map, and an unknown
		// id does nothing.
		modelTypes.remove(metaID);
	}

	/**
	 * To add metamodel relation
	 * 
	 * @param metaModelRelation
	 * @throws {@link MetaModelException}
	 */
	public void addMetaModelRelation(MetaModelRelation metaModelRelation) throws MetaModelException {

		if (metaModelRelation == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] { "MetaModel.addMetaModelRelation", "metaModelRelation" }));
		}

		// Relations keep insertion order and may repeat. Their primary and secondary names are not
		// checked against modelTypes.
		metaModelRelations.add(metaModelRelation);
	}

	/**
	 * This will return the metamodeltype associated with this metamodel. If no
	 * metatype is associated wrt metatypeid, returns null
	 * 
	 * @param metaModelTypeID id of the metatype
	 * @return metatype and null if no metatype is associated with metatypeid given
	 * @throws {@link MetaModelException}
	 */
	public MetaModelType getMetaModelType(String metaModelTypeID) throws MetaModelException {

		// A null or empty id throws. An unknown id returns null instead.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001",
					new String[] { "MetaModel.getMetaModelType", "metaModelTypeID" }));
		}
		return modelTypes.get(metaModelTypeID);
	}

	public String getRootModelType() {
		return rootModelType;
	}

	/**
	 * Stored as given and not checked against the registered metatypes.
	 */
	public void setRootModelType(String rootModelType) {
		this.rootModelType = rootModelType;
	}

	@Override
	public String toString() {

		// The layout looks like JSON, but values are appended without quotes and types and
		// relations use their own toString, so the output is for reading, not for a JSON parser.
		StringBuilder metaModelString = new StringBuilder();
		metaModelString.append("{ ");
		metaModelString.append("\"MetaModel\" : {\"metaModelID\" : ");
		metaModelString.append(this.metaModelID);
		metaModelString.append(", \"metaModelName\" : ");
		metaModelString.append(this.metaModelName);
		metaModelString.append(", \"metaModelVersion\" : ");
		metaModelString.append(this.metaModelVersion);
		metaModelString.append(", \"productVersion\" : ");
		metaModelString.append(this.productVersion);
		metaModelString.append(", \"metaModelDescription\" : ");
		metaModelString.append(this.metaModelDescription);
		metaModelString.append(", \"modelTypes\" : ");
		metaModelString.append(this.modelTypes);
		metaModelString.append(", \"metaModelRelations\" : ");
		metaModelString.append(this.metaModelRelations);
		metaModelString.append(", \"rootModelType\" : ");
		metaModelString.append(this.rootModelType);
		metaModelString.append("}}");

		return metaModelString.toString();
	}
}

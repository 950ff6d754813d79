/*
 * Holds the six descriptive strings of one meta-model attribute in mutable fields with no checks
 * or defaults, so each field stays null until its setter runs. Apart from the plain getters and
 * setters, toString is the only method.
 */
package com.zallador.cmp.provider.metamodel;

/**
 * One attribute of a {@link MetaModelType}. The attribute ID keys it in its type, so it must be
 * set before the attribute is added.
 */
public class MetaModelAttribute {

	/**
	 * Stored and returned exactly as given: nothing here trims, validates or rejects a null or
	 * empty ID.
	 */
	private String attributeID;
	private String attributeName;
	private String attributeType;
	private String attributeUnit;
	private String attributeFormat;
	private String attributeDescription;

	public String getAttributeID() {
		return attributeID;
	}

	public void setAttributeID(String attributeID) {
		this.attributeID = attributeID;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(String attributeType) {
		this.attributeType = attributeType;
	}

	public String getAttributeUnit() {
		return attributeUnit;
	}

	public void setAttributeUnit(String attributeUnit) {
		this.attributeUnit = attributeUnit;
	}

	public String getAttributeFormat() {
		return attributeFormat;
	}

	public void setAttributeFormat(String attributeFormat) {
		this.attributeFormat = attributeFormat;
	}

	public String getAttributeDescription() {
		return attributeDescription;
	}

	public void setAttributeDescription(String attributeDescription) {
		this.attributeDescription = attributeDescription;
	}

	@Override
	public String toString() {
		// Builds the text in one StringBuilder with values left unquoted, and a null field is
		// appended as the word null. For example, an attribute with only the ID Size set renders
		// as {"MetaModelAttribute" : {"attributeID" : Size, "attributeName" : null, ...
		// "attributeDescription" : null}}.
		StringBuilder attributeString = new StringBuilder();
		attributeString.append("{\"MetaModelAttribute\" : {\"attributeID\" : ");
		attributeString.append(this.attributeID);
		attributeString.append(", \"attributeName\" : ");
		attributeString.append(this.attributeName);
		attributeString.append(", \"attributeType\" : ");
		attributeString.append(this.attributeType);
		attributeString.append(", \"attributeUnit\" : ");
		attributeString.append(this.attributeUnit);
		attributeString.append(", \"attributeFormat\" : ");
		attributeString.append(this.attributeFormat);
		attributeString.append(", \"attributeDescription\" : ");
		attributeString.append(this.attributeDescription);
		attributeString.append("}}");
		return attributeString.toString();
	}
}

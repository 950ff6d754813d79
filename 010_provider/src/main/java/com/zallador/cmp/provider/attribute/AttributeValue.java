package com.zallador.cmp.provider.attribute;

/**
 * The value of one attribute of one model instance: its ID, its value as a String, and the text
 * of the exception when the value could not be read. Each field may be null.
 */
public class AttributeValue {

	private String attrID;
	private String attrValue;
	private String attrException;

	public String getAttrID() {
		return attrID;
	}

	public void setAttrID(String attrID) {
		this.attrID = attrID;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	public String getAttrException() {
		return attrException;
	}

	public void setAttrException(String attrException) {
		this.attrException = attrException;
	}

	@Override
	public String toString() {
		return "{\"attrID\" : " + attrID + ", \"attrValue\" : " + attrValue + ", \"attrException\" : "
				+ attrException + "}";
	}
}

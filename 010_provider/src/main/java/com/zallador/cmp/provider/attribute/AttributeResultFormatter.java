package com.zallador.cmp.provider.attribute;

/**
 * A simple class to define the format of the attribute result string   This class can be used by the monitoring providers that needs to  generate the attribute result properly formatted
 * 
 *
 */
public class AttributeResultFormatter {

	/**
	 * To generate the attribute result String
	 * 
	 * @param attrResult
	 * @return attribute result string with the formatting
	 * @throws AttributeValueException
	 */
	public static String generateAttributeResultString(AttributeResult attrResult) throws AttributeValueException {
		// Returns an empty string when the result has no metatypes. Output nests metatype, then
		// instance, then value, one tab deeper per level, e.g. "MetaType ID : T\n\tModelInstance
		// ID : I\n\t \tAttribute ID : ...".
		StringBuilder attrResultString = new StringBuilder();
		String metaTypeIDs[] = attrResult.getModelTypeIDs();

		for (String metaID : metaTypeIDs) {
			attrResultString.append("MetaType ID : ");
			attrResultString.append(metaID);
			attrResultString.append("\n");
			// Instances are looked up per metatype, so their order follows the arrays the result
			// returns.
			String instanceIDs[] = attrResult.getModelInstanceIDs(metaID);
			for (String instanceID : instanceIDs) {
				attrResultString.append("\t");
				attrResultString.append("ModelInstance ID : ");
				attrResultString.append(instanceID);
				attrResultString.append("\n");
				AttributeValue[] attrValues = attrResult.getAttributeValuesFromResult(metaID, instanceID);
				for (AttributeValue attrValue : attrValues) {
					attrResultString.append("\t \t");
					// Each value is one line, built by generateAttributeValueString, so both
					// methods share one format.
					attrResultString.append(AttributeResultFormatter.generateAttributeValueString(attrValue));
					attrResultString.append("\n");
				}
			}
		}

		return attrResultString.toString();
	}

	/**
	 * To generate the attribute value String
	 * 
	 * @param attrValue
	 * @return attribute value string with the formatting
	 */
	public static String generateAttributeValueString(AttributeValue attrValue) {
		// The three fields stay on one line, separated by a comma and two spaces, with the
		// exception last.
		StringBuilder attrStringBuilder = new StringBuilder();
		attrStringBuilder.append("Attribute ID : ");
		attrStringBuilder.append(attrValue.getAttrID());
		attrStringBuilder.append(",  ");

		attrStringBuilder.append("Attribute Value : ");
		attrStringBuilder.append(attrValue.getAttrValue());
		attrStringBuilder.append(",  ");

		attrStringBuilder.append("Attribute Exception : ");
		attrStringBuilder.append(attrValue.getAttrException());

		return attrStringBuilder.toString();
	}
}

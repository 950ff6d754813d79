/*
 * Turns a metamodel XML document into a MetaModel object graph, and compiles the XML Schema used
 * while parsing. Both loadXML overloads end in the stream version, which compiles the schema
 * through loadSchema, parses the stream into a DOM and hands the root element to
 * createMetaModelFromElement. That method reads the top-level fields, then builds one
 * MetaModelType per MetaModelType element, each holding its MetaModelAttribute children, and one
 * MetaModelRelation per MetaModelRelation element. Every field is read through getTextValue, so a
 * missing element gives null rather than an error.
 */
package com.zallador.cmp.provider.util.xml;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelAttribute;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelRelation;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.relation.RelationType;
import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used to parse the metamodel in xml format to a MetaModel. Basic
 * Xml parsing and validation is done using DOM parser and XML Schema.
 */
public class MetaModelXMLUtil {

	/**
	 * Each tag name here must equal the literal MetaModelXMLWriter writes for the same field, or a
	 * written file will not read back.
	 */
	public static final String METAMODELRELATION = "MetaModelRelation";

	public static final String METAMODELID = "MetaModelID";

	public static final String METAMODELNAME = "MetaModelName";

	public static final String METAMODELPRODUCTVERSION = "ProductVersion";

	public static final String METAMODELVERSION = "MetaModelVersion";

	public static final String METAMODELDESCRIPTION = "MetaModelDescription";

	public static final String ROOTMODELTYPE = "RootModelType";

	public static final String METAMODELTYPEID = "MetaModelTypeID";

	public static final String METAMODELTYPENAME = "MetaModelTypeName";

	public static final String METAMODELTYPEDESCRIPTION = "MetaModelTypeDescription";

	public static final String METAMODELTYPEVERSION = "MetaModelTypeVersion";

	public static final String METAMODELATTRIBUTE = "MetaModelAttribute";

	public static final String ATTRIBUTEID = "AttributeID";

	public static final String ATTRIBUTENAME = "AttributeName";

	public static final String ATTRIBUTETYPE = "AttributeType";

	public static final String ATTRIBUTEUNIT = "AttributeUnit";

	public static final String ATTRIBUTEFORMAT = "AttributeFormat";

	public static final String ATTRIBUTEDESCRIPTION = "AttributeDescription";

	public static final String METAMODELRELATIONTYPE = "MetaModelRelationType";

	public static final String PRIMARYMODELTYPE = "PrimaryModelType";

	/**
	 * "SeondaryModelType" is the tag actually read; MetaModelXMLWriter writes the same spelling,
	 * so changing only one side breaks round trips.
	 */
	public static final String SECONDARYMODELTYPE = "SeondaryModelType";

	/**
	 * Resolved through the class loader, so the path is relative to the classpath root and has no
	 * leading slash.
	 */
	private static String schemaLocation = "com/zallador/cmp/metamodel.xsd";


	/**
	 * Also used by MetaModelXMLWriter to name each type element it writes.
	 */
	public static String METAMODELTYPE = "MetaModelType";

	/**
	 * Builds exception texts from message codes; each null-argument check passes the failing
	 * method name and parameter name.
	 */
	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	/**
	 * Loads an MetaModel from an Xml File using an File stream.
	 * 
	 * @param xmlFile
	 *            File Resource
	 * @return MetaModel loaded from the Xml resource.
	 * @throws MetaModelException
	 */
	public MetaModel loadXML(File xmlFile) throws MetaModelException {
		if (xmlFile == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001", new String[] { "MetaModelXMLUtil.loadXML", "xmlFile" }));
		}
		// Declared outside the try so the finally block can close it whether parsing succeeded or
		// threw.
		FileInputStream xmlFileStream = null;
		MetaModel metaModel = null;
		try {
			xmlFileStream = new FileInputStream(xmlFile);
			metaModel = loadXML(xmlFileStream);
		} catch (FileNotFoundException e) {
			// A file that cannot be opened surfaces as MetaModelException, the same failure type
			// as the stream overload.
			throw new MetaModelException(e);
		}finally{
			if(xmlFileStream != null)
				try {
					xmlFileStream.close();
				} catch (IOException e) {
					throw new MetaModelException(e);
				}
		}
		return metaModel;
	}

	/**
	 * Loads a MetaModel from an Xml InputStream.
	 * 
	 * @param metaModelXML
	 *            InputStream of the Xml document..
	 * @return MetaModel loaded from the Xml resource.
	 * @throws MetaModelException
	 */
	public MetaModel loadXML(InputStream metaModelXML) throws MetaModelException {
		if (metaModelXML == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001", new String[] { "MetaModelXMLUtil.loadXML", "metaModelXML" }));
		}
		try {
			// The schema is compiled again on every call; nothing is cached between loads.
			Schema metaModelXSDSchema = loadSchema();
			DocumentBuilderFactory metaModelXMLFactory = DocumentBuilderFactory
			.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			metaModelXMLFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Entity references are kept as nodes rather than replaced by their text.
			metaModelXMLFactory.setExpandEntityReferences(false);
			// Attaching the compiled schema makes the parser check the document against it while
			// building the DOM.
			metaModelXMLFactory.setSchema(metaModelXSDSchema);
			DocumentBuilder metaModelXMLBuilder = metaModelXMLFactory
			.newDocumentBuilder();
			Document metaModelDOM = metaModelXMLBuilder.parse(metaModelXML);

			return createMetaModelFromDOM(metaModelDOM);
		} catch (Exception ex) {
			// Everything thrown in the try, including MetaModelException from loadSchema, is
			// wrapped, so callers see only MetaModelException.
			throw new MetaModelException(ex);
		}

	}

	private MetaModel createMetaModelFromDOM(Document metaModelDOM) throws MetaModelException {
		if (metaModelDOM == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001", new String[] { "MetaModelXMLUtil.createMetaModelFromDOM", "metaModelDOM" }));
		}
		// The root is taken whatever its tag name; the name is not checked here.
		Element rootElement = metaModelDOM.getDocumentElement();
		return createMetaModelFromElement(rootElement);
	}

	@SuppressWarnings("null")
	private MetaModel createMetaModelFromElement(Element rootElement) throws MetaModelException {

		if (rootElement == null) {
			throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0001", new String[] { "MetaModelXMLUtil.createMetaModelFromElement", "rootElement" }));
		}
		MetaModel metaModel = null;
		// Each lookup searches all descendants of the root, not only direct children, and takes
		// the first match in document order; these tag names differ from those inside type and
		// relation elements, so nested values are not picked up.
		String metaModelID = getTextValue(rootElement, METAMODELID);
		String metaModelName = getTextValue(rootElement, METAMODELNAME);
		String productVersion = getTextValue(rootElement, METAMODELPRODUCTVERSION);
		String metaModelVersion = getTextValue(rootElement, METAMODELVERSION);
		String metaModelDescription = getTextValue(rootElement, METAMODELDESCRIPTION);
		String rootModelType = getTextValue(rootElement, ROOTMODELTYPE);

		metaModel = new MetaModel();
		metaModel.setMetaModelID(metaModelID);
		metaModel.setMetaModelVersion(metaModelVersion);
		metaModel.setProductVersion(productVersion);
		metaModel.setMetaModelName(metaModelName);
		metaModel.setMetaModelDescription(metaModelDescription);
		metaModel.setRootModelType(rootModelType);


		// Finds MetaModelType elements at any depth below the root, in document order.
		NodeList metaModelNodes = rootElement.getElementsByTagName(METAMODELTYPE);
		for (int count = 0; count < metaModelNodes.getLength(); count++) {
			Element modelTypeElement = (Element) metaModelNodes.item(count);
			MetaModelType metaModelType = createMetaModelTypeFromElement(modelTypeElement);
			if (metaModelType != null)
				metaModel.addMetaModelType(metaModelType);
		}

		// Relations are added after all types, whatever their position relative to types in the
		// file.
		NodeList metaModelRelationNodes = rootElement.getElementsByTagName(METAMODELRELATION);
		for (int count = 0; count < metaModelRelationNodes.getLength(); count++) {
			Element modelTypeRelationElement = (Element) metaModelRelationNodes.item(count);
			MetaModelRelation metaModelRelation = createMetaModelRelationFromElement(modelTypeRelationElement);
			metaModel.addMetaModelRelation(metaModelRelation);
		}

		return metaModel;
	}

	@SuppressWarnings("null")
	private MetaModelType createMetaModelTypeFromElement(Element modelTypeElement)
	throws MetaModelException {
		MetaModelType metaModelType = null;
		// Searches only within this type element; the ID is stored through setMetaType, and
		// MetaModelXMLWriter writes getMetaType back as MetaModelTypeID.
		String metaModelTypeID = getTextValue(modelTypeElement, METAMODELTYPEID);
		String metaModelTypeName = getTextValue(modelTypeElement, METAMODELTYPENAME);
		String metaModelTypeDescription = getTextValue(modelTypeElement, METAMODELTYPEDESCRIPTION);
		String metaModelTypeVersion = getTextValue(modelTypeElement, METAMODELTYPEVERSION);

		metaModelType = new MetaModelType();
		metaModelType.setMetaDescription(metaModelTypeDescription);
		metaModelType.setMetaName(metaModelTypeName);
		metaModelType.setMetaType(metaModelTypeID);
		metaModelType.setMetaVersion(metaModelTypeVersion);

		// Collects attributes nested under this type element only, so each attribute joins the
		// type that encloses it.
		NodeList metaModelTypeAttributeNodes = modelTypeElement.getElementsByTagName(METAMODELATTRIBUTE);
		for (int count = 0; count < metaModelTypeAttributeNodes.getLength(); count++) {
			Element modelTypeAttributeElement = (Element) metaModelTypeAttributeNodes.item(count);
			MetaModelAttribute metaModelAttribute = createModelTypeAttributeFromElement(modelTypeAttributeElement);
			if (metaModelAttribute != null)
				metaModelType.addMetaModelAttribute(metaModelAttribute);
		}

		return metaModelType;
	}

	private MetaModelAttribute createModelTypeAttributeFromElement(
			Element modelTypeAttributeElement) {
		MetaModelAttribute metaModelAttribute = null;
		// Absent optional elements such as AttributeUnit leave the field null; MetaModelXMLWriter
		// omits null Type, Unit, Format and Description, so those nulls survive a write and read.
		String attributeID = getTextValue(modelTypeAttributeElement, ATTRIBUTEID);
		String attributeName = getTextValue(modelTypeAttributeElement, ATTRIBUTENAME);
		String attributeType = getTextValue(modelTypeAttributeElement, ATTRIBUTETYPE);
		String attributeUnit = getTextValue(modelTypeAttributeElement, ATTRIBUTEUNIT);
		String attributeFormat = getTextValue(modelTypeAttributeElement, ATTRIBUTEFORMAT);
		String attributeDescription = getTextValue(modelTypeAttributeElement, ATTRIBUTEDESCRIPTION);

		metaModelAttribute = new MetaModelAttribute();
		metaModelAttribute.setAttributeDescription(attributeDescription);
		metaModelAttribute.setAttributeFormat(attributeFormat);
		metaModelAttribute.setAttributeID(attributeID);
		metaModelAttribute.setAttributeName(attributeName);
		metaModelAttribute.setAttributeType(attributeType);
		metaModelAttribute.setAttributeUnit(attributeUnit);
		return metaModelAttribute;
	}


	private MetaModelRelation createMetaModelRelationFromElement(
			Element modelTypeRelationElement) {

		String metaModelRelationType = getTextValue(modelTypeRelationElement, METAMODELRELATIONTYPE);
		String primaryModelType = getTextValue(modelTypeRelationElement, PRIMARYMODELTYPE);
		String seondaryModelType = getTextValue(modelTypeRelationElement, SECONDARYMODELTYPE);

		// Unrecognised text gives a null RelationType, which is passed into the relation as it is.
		RelationType relationType = getRelationType(metaModelRelationType);

		return new MetaModelRelation(relationType, primaryModelType, seondaryModelType);
	}


	private RelationType getRelationType(String metaModelRelationType) {
		// Matching ignores case, so "ParentChild" and "PARENTCHILD" both give
		// RelationType.PARENTCHILD; any other text returns null.
		if(metaModelRelationType.equalsIgnoreCase("PARENTCHILD"))
			return RelationType.PARENTCHILD;
		if(metaModelRelationType.equalsIgnoreCase("ASSOCIATIVE"))
			return RelationType.ASSOCIATIVE;
		if(metaModelRelationType.equalsIgnoreCase("DEPENDSON"))
			return RelationType.DEPENDSON;
		return null;
	}

	/**
	 * Returns the value of the first child node of the first descendant element named tagName: for
	 * <AttributeName>size</AttributeName> that is "size". An absent tag, an empty element, or a
	 * first child that is an element all give null, and whitespace is not trimmed.
	 */
	private String getTextValue(Element element, String tagName) {

		String textVal = null;
		NodeList nodelist = element.getElementsByTagName(tagName);
		if (nodelist != null && nodelist.getLength() > 0) {
			Element el = (Element) nodelist.item(0);
			if (el != null && el.getFirstChild() != null)
				textVal = el.getFirstChild().getNodeValue();
		}
		return textVal;
	}


	/**
	 * Loads the XSD from file metamodel.xsd
	 * 
	 * @return Compiled schema of the metamodel.xsd file.
	 * @throws MetaModelException
	 */
	public Schema loadSchema() throws MetaModelException {
		try {
			// The W3C XML Schema namespace URI selects the XSD language for this factory.
			SchemaFactory xsdschemaFactory = SchemaFactory
			.newInstance("http://www.w3.org/2001/XMLSchema");
			InputStream metaModelXSDStream = MetaModelXMLUtil.class
			.getClassLoader().getResourceAsStream(schemaLocation);
			// A missing resource is reported with code CMPAPIE0003 and the resource path.
			if (metaModelXSDStream == null){
				throw new MetaModelException(messageFormatter.getFormattedMessage("CMPAPIE0003", new String[] { "MetaModelXMLUtil.loadSchema", schemaLocation }));
			}
			StreamSource metaModelXSDStreamSource = new StreamSource(
					metaModelXSDStream);
			try {
				return xsdschemaFactory
				.newSchema(metaModelXSDStreamSource);
			} finally {
				// Closed in finally so the resource stream is released even when the schema fails
				// to compile.
				metaModelXSDStream.close();
			}
		} catch (Exception ex) {
			throw new MetaModelException(ex);
		}
	}


}

/*
 * Serialises a MetaModel into XML using the element names MetaModelXMLUtil reads. writeXMLToFile
 * opens a file stream and delegates to writeXML, which builds a DOM through
 * createMetaModelXMLDocument and copies it to the stream with an indenting Transformer. The
 * document gets the top-level fields first, then one element per model type with its attributes
 * nested inside, then one element per relation. Some fields get an element only when non-null; the
 * rest are always written.
 */
package com.zallador.cmp.provider.util.xml;

import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelAttribute;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelRelation;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.util.ResourceMessageFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to translate a given MetaModel to its respective xml
 * representation.
 */
public class MetaModelXMLWriter {

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	public MetaModelXMLWriter() {

	}


	/**
	 * Transforms a given metamodels to its respective xml representation
	 * in the file fileToWrite.
	 * 
	 * @param metaModel
	 *            The metamodel to be transformed.
	 * @param fileToWrite
	 *            The file where the xml needs to be written.
	 * @throws MetaModelException
	 */
	public void writeXMLToFile(MetaModel metaModel, File fileToWrite)
	throws MetaModelException {
		// Opening the stream creates or truncates the file before anything is serialised, so a
		// null metaModel, which writeXML ignores, still leaves an empty file.
		FileOutputStream fileStream = null;
		try {
			fileStream = new FileOutputStream(fileToWrite);
			this.writeXML(metaModel, fileStream);
		} catch (FileNotFoundException e) {
			throw new MetaModelException(e);
		} finally {
			// Closing in finally releases the handle whether writing succeeded or failed; a failed
			// close also becomes MetaModelException.
			if (fileStream != null)
				try {
					fileStream.close();
				} catch (IOException e) {
					throw new MetaModelException(e);
				}
		}
	}


	/**
	 * Transforms the metamodel to the output stream specified by out.
	 * @param metaModel
	 * @param out
	 * @throws MetaModelException
	 */
	public void writeXML(MetaModel metaModel, OutputStream out)
	throws MetaModelException {
		// Null inputs are ignored: nothing is written and no exception is thrown.
		if (metaModel == null) {
			return;
		}

		if (out == null) {
			return;
		}

		try {
			//Create Document from the metamodel
			Document doc = createMetaModelXMLDocument(metaModel);

			//Transform the Document to the output stream.
			TransformerFactory transformerFactory = TransformerFactory
			.newInstance();
			// With no stylesheet this is an identity transform, copying the DOM to the stream with
			// only formatting added.
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key is the Apache transformer's own property; with INDENT on, it sets three
			// spaces per nesting level.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "3");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out);

			transformer.transform(source, result);
		} catch (Exception ex) {
			// Any DOM or transformation failure is wrapped, so callers see only
			// MetaModelException.
			throw new MetaModelException(ex);
		}
	}

	private Document createMetaModelXMLDocument(MetaModel metaModel)
	throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
		.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// root elements
		Document doc = docBuilder.newDocument();
		// The root is filled first and attached to the document only at the end; append order here
		// is the order in the output.
		Element rootElement = doc.createElement("MetaModel");

		Element metaModelID = doc.createElement("MetaModelID");
		metaModelID.appendChild(doc.createTextNode(metaModel.getMetaModelID()));
		rootElement.appendChild(metaModelID);

		Element metaModelName = doc.createElement("MetaModelName");
		metaModelName.appendChild(doc.createTextNode(metaModel
				.getMetaModelName()));
		rootElement.appendChild(metaModelName);

		Element metaModelProdVer = doc.createElement("ProductVersion");
		metaModelProdVer.appendChild(doc.createTextNode(metaModel
				.getProductVersion()));
		rootElement.appendChild(metaModelProdVer);

		Element metaModelVersion = doc.createElement("MetaModelVersion");
		metaModelVersion.appendChild(doc.createTextNode(metaModel
				.getMetaModelVersion()));
		rootElement.appendChild(metaModelVersion);

		Element metaModelDesc = doc.createElement("MetaModelDescription");
		metaModelDesc.appendChild(doc.createTextNode(metaModel
				.getMetaModelDescription()));
		rootElement.appendChild(metaModelDesc);

		// RootModelType is the only optional top-level field; the other five are always written.
		if(metaModel.getRootModelType() != null){
			Element rootModelType = doc.createElement("RootModelType");
			rootModelType.appendChild(doc.createTextNode(metaModel
					.getRootModelType()));
			rootElement.appendChild(rootModelType);
		}
		
		// Types are written in the iteration order of the map from getModelTypes, so output order
		// depends on that map.
		Map<String, MetaModelType> modelTypes = metaModel.getModelTypes();
		for (MetaModelType metaModelType : modelTypes.values()) {
			addMetaModelType(rootElement, doc, metaModelType);
		}

		// Relations follow all types; the reader collects the two kinds in separate passes.
		List<MetaModelRelation> relations = metaModel.getMetaModelRelations();
		for (MetaModelRelation relation : relations) {
			addMetaModelRelationType(rootElement, doc, relation);
		}

		doc.appendChild(rootElement);
		return doc;
	}


	private void addMetaModelRelationType(Element rootElement, Document doc,
			MetaModelRelation relation) {

		Element metaModelRelation = doc.createElement("MetaModelRelation");
		Element metaModelRelationType = doc.createElement("MetaModelRelationType");
		// The reader accepts only PARENTCHILD, ASSOCIATIVE or DEPENDSON, ignoring case, so the
		// text from toString must be one of these to read back as a type rather than null.
		metaModelRelationType.appendChild(doc.createTextNode(relation
				.getMetaRelationType().toString()));
		metaModelRelation.appendChild(metaModelRelationType);

		Element primaryModelType = doc.createElement("PrimaryModelType");
		primaryModelType.appendChild(doc.createTextNode(relation.getPrimaryModelType()));
		metaModelRelation.appendChild(primaryModelType);

		// Spelled to match MetaModelXMLUtil.SECONDARYMODELTYPE, the tag the reader looks for.
		Element seondaryModelType = doc.createElement("SeondaryModelType");
		seondaryModelType.appendChild(doc.createTextNode(relation.getSeondaryModelType()));
		metaModelRelation.appendChild(seondaryModelType);

		rootElement.appendChild(metaModelRelation);
	}


	private void addMetaModelType(Element rootElement, Document doc,
			MetaModelType metaModelType) {
		// The only tag taken from MetaModelXMLUtil's constants; the other tags are literals that
		// must stay equal to those constants.
		Element metaModelTypeElement = doc.createElement(MetaModelXMLUtil.METAMODELTYPE);

		// metaType holds the type's ID; the reader stores MetaModelTypeID back through
		// setMetaType.
		Element metaModelTypeID = doc.createElement("MetaModelTypeID");
		metaModelTypeID.appendChild(doc.createTextNode(metaModelType
				.getMetaType()));
		metaModelTypeElement.appendChild(metaModelTypeID);

		Element metaModelTypeName = doc.createElement("MetaModelTypeName");
		metaModelTypeName.appendChild(doc.createTextNode(metaModelType
				.getMetaName()));
		metaModelTypeElement.appendChild(metaModelTypeName);

		Element metaModelTypeVer = doc.createElement("MetaModelTypeVersion");
		metaModelTypeVer.appendChild(doc.createTextNode(metaModelType
				.getMetaVersion()));
		metaModelTypeElement.appendChild(metaModelTypeVer);

		Element metaModelTypeDesc = doc
		.createElement("MetaModelTypeDescription");
		metaModelTypeDesc.appendChild(doc.createTextNode(metaModelType
				.getMetaDescription()));
		metaModelTypeElement.appendChild(metaModelTypeDesc);


		// Attributes nest inside their type element, so the reader attaches each one to the
		// enclosing type.
		Map<String, MetaModelAttribute> attributes = metaModelType.getMetaModelAttributes();
		for(MetaModelAttribute attribute: attributes.values()){
			addMetaModelTypeAttribute(metaModelTypeElement, doc, attribute);
		}

		rootElement.appendChild(metaModelTypeElement);
	}

	private void addMetaModelTypeAttribute(Element metaModelTypeElement,
			Document doc, MetaModelAttribute attribute) {
		Element attributeElement = doc.createElement("MetaModelAttribute");

		// ID and Name are always written; the four elements below are added only for non-null
		// values, and the reader turns their absence back into null.
		Element attributeIDElement = doc.createElement("AttributeID");
		attributeIDElement.appendChild(doc.createTextNode(attribute
				.getAttributeID()));
		attributeElement.appendChild(attributeIDElement);

		Element attributeNameElement = doc.createElement("AttributeName");
		attributeNameElement.appendChild(doc.createTextNode(attribute
				.getAttributeName()));
		attributeElement.appendChild(attributeNameElement);
		
		if(attribute.getAttributeType() != null){
			Element attributeTypeElement = doc.createElement("AttributeType");
			attributeTypeElement.appendChild(doc.createTextNode(attribute
					.getAttributeType()));
			attributeElement.appendChild(attributeTypeElement);
		}
			
		if(attribute.getAttributeUnit() != null){
			Element attributeUnitElement = doc.createElement("AttributeUnit");
			attributeUnitElement.appendChild(doc.createTextNode(attribute
					.getAttributeUnit()));
			attributeElement.appendChild(attributeUnitElement);
		}

		if(attribute.getAttributeFormat() != null){
			Element attributeFormatElement = doc
			.createElement("AttributeFormat");
			attributeFormatElement.appendChild(doc.createTextNode(attribute
					.getAttributeFormat()));
			attributeElement.appendChild(attributeFormatElement);
		}
		
		if(attribute.getAttributeDescription() != null){
			Element attributeDescElement = doc
			.createElement("AttributeDescription");
			attributeDescElement.appendChild(doc.createTextNode(attribute
					.getAttributeDescription()));
			attributeElement.appendChild(attributeDescElement);
		}
		metaModelTypeElement.appendChild(attributeElement);
	}

}

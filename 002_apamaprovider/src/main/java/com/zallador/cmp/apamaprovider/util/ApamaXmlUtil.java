package com.zallador.cmp.apamaprovider.util;

import com.zallador.cmp.provider.model.ModelException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers for the correlator's documents. A document holds records (any element) and scalars
 * (&lt;prop name="..."&gt;text&lt;/prop&gt;); a section is the element whose tag or name attribute is
 * the section name, and its child elements are the instances, each named by its first
 * &lt;prop name="name"&gt;. A null, empty or unparsable document gives no result, never an
 * exception.
 */
public class ApamaXmlUtil {

	private static final Logger log = LogManager.getLogger(ApamaXmlUtil.class);

	private static final String PROP = "prop";

	private static final String NAME = "name";

	/**
	 * @param xml
	 * @return true if the xml string holds more than white space
	 */
	public static boolean hasResult(String xml) {
		return xml != null && !xml.trim().isEmpty();
	}

	/**
	 * @param xml
	 * @param sectionName
	 * @return the instance elements of the section, an empty list when there is none
	 */
	public static NodeList findModelInstancesFromXml(String xml, String sectionName) {
		List<Element> instances = new ArrayList<Element>();
		Element section = findSection(parse(xml), sectionName);
		if (section != null) {
			for (Node n = section.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					instances.add((Element) n);
				}
			}
		}
		return new NodeList() {
			public Node item(int index) {
				return index >= 0 && index < instances.size() ? instances.get(index) : null;
			}

			public int getLength() {
				return instances.size();
			}
		};
	}

	/**
	 * @param xml
	 * @param sectionName
	 * @param instanceName
	 * @return the instance of the section with that name, or null
	 */
	public static Element findSingleInstanceFromXml(String xml, String sectionName, String instanceName) {
		NodeList instances = findModelInstancesFromXml(xml, sectionName);
		for (int i = 0; i < instances.getLength(); i++) {
			Element instance = (Element) instances.item(i);
			Element name = findProp(instance, NAME);
			if (name != null && name.getTextContent().equals(instanceName)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * @param xml
	 * @param tagName
	 * @return the first element with that tag in document order, the root included, or null
	 */
	public static Element findFirstChild(String xml, String tagName) {
		Document doc = parse(xml);
		if (doc == null) {
			return null;
		}
		return (Element) doc.getElementsByTagName(tagName).item(0);
	}

	/**
	 * @param instance
	 * @param xmlName
	 * @return the text of the instance's first &lt;prop&gt; named xmlName, or null if it has none
	 * @throws ModelException if instance is null
	 */
	public static String getAttributeValue(Element instance, String xmlName) throws ModelException {
		if (instance == null) {
			throw new ModelException("no instance to read " + xmlName + " from");
		}
		Element prop = findProp(instance, xmlName);
		return prop == null ? null : prop.getTextContent();
	}

	private static Element findProp(Element parent, String name) {
		NodeList props = parent.getElementsByTagName(PROP);
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			if (name.equals(prop.getAttribute(NAME))) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * A prop is a scalar, never a section, even when its name is the section name.
	 */
	private static Element findSection(Document doc, String sectionName) {
		if (doc == null) {
			return null;
		}
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (!PROP.equals(e.getTagName())
					&& (sectionName.equals(e.getTagName()) || sectionName.equals(e.getAttribute(NAME)))) {
				return e;
			}
		}
		return null;
	}

	private static Document parse(String xml) {
		if (!hasResult(xml)) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			log.error("Cannot parse the correlator's XML: " + e.getMessage());
			return null;
		}
	}
}

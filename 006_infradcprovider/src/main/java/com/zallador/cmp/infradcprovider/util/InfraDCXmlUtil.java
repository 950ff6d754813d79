package com.zallador.cmp.infradcprovider.util;

import com.zallador.cmp.infradcprovider.InfraDCErrorKeys;
import com.zallador.cmp.infradcprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.model.ModelException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML documents the infra-dc answers with.
 */
public class InfraDCXmlUtil {

	private static final Logger LOG = LogManager.getLogger(InfraDCXmlUtil.class);

	/**
	 * @param xml a response body
	 * @return false for a null or blank body, true otherwise
	 */
	public static boolean hasResult(String xml) {
		return xml != null && !xml.trim().isEmpty();
	}

	/**
	 * Parses the body and finds the element with the given name: the document element itself, or
	 * else its first descendant of that name.
	 *
	 * @param xml a response body
	 * @param tagName the element name
	 * @return the element, or null if there is none or the body does not parse
	 */
	public static Element findFirstChild(String xml, String tagName) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			if (tagName.equals(root.getTagName())) {
				return root;
			}
			return (Element) root.getElementsByTagName(tagName).item(0);
		} catch (Exception e) {
			LOG.error("Cannot parse the response for " + tagName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @param instance the element that holds the fields
	 * @param fieldName the name of the child element
	 * @return the text of the first child element of that name, or null if there is none
	 * @throws ModelException if instance is null
	 */
	public static String getAttributeValue(Element instance, String fieldName) throws ModelException {
		if (instance == null) {
			throw new ModelException(ResourceMessageFormatter.get(InfraDCErrorKeys.CMPIDCE0053));
		}
		NodeList children = instance.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && fieldName.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}
}

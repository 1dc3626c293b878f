/*
 * Turns request data maps into an XML body and an XML answer back into data items. toBody builds a
 * DOM whose root element is named by InteractiveEntityDictionaryAccessor.CURRENT_ENTITY_GROUP,
 * append adds one element per map entry, recursing into nested maps, and a default Transformer
 * serialises the tree. fromBody parses the answer, and write walks the document element's
 * children. It numbers group instances per tag name and writes text-only elements as values
 * through setValue.
 */
package com.temenosconnect.rule.impl.xml;

import com.garraren.custom.integration.rules.DictionaryAccessor;
import com.garraren.custom.integration.rules.InteractiveEntityDictionaryAccessor;
import com.temenosconnect.rule.impl.CustomRESTEngine;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * REST engine that sends and reads XML; the request data stands under a root element named after
 * the entity group.
 */
public class CustomRESTWithXMLEngine extends CustomRESTEngine {

	public String getName() {
		return "REST with XML";
	}

	protected String getMediaType() {
		return "application/xml";
	}

	protected String toBody(Map<String, Object> data) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(InteractiveEntityDictionaryAccessor.CURRENT_ENTITY_GROUP);
		document.appendChild(root);
		append(root, data);
		StringWriter body = new StringWriter();
		// The default Transformer copies the tree unchanged, and its output can begin with an XML
		// declaration, so callers should not expect the body to start with the root element.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(body));
		return body.toString();
	}

	@SuppressWarnings("unchecked")
	private void append(Element parent, Map<String, Object> data) {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Element element = parent.getOwnerDocument().createElement(entry.getKey());
			// A nested map becomes child elements and a null value leaves an empty element, so
			// {"Nick": null} gives <Nick/>; a key that is not a valid XML name makes createElement
			// throw a DOMException.
			if (entry.getValue() instanceof Map) {
				append(element, (Map<String, Object>) entry.getValue());
			} else if (entry.getValue() != null) {
				element.setTextContent(entry.getValue().toString());
			}
			// Elements follow the map's iteration order; for data from readGroup that is sorted
			// items first, then sorted groups.
			parent.appendChild(element);
		}
	}

	protected void fromBody(String body, DictionaryAccessor output) throws Exception {
		// A whitespace-only answer writes nothing, so an empty success leaves the output as it
		// was.
		if (body.trim().length() > 0) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
			// The document element itself adds no path segment, so
			// <Entity><Name>Ann</Name></Entity> writes ".Name".
			write(document.getDocumentElement(), output, "");
		}
	}

	/**
	 * An element with text only is a value, one with child elements an instance of a group,
	 * numbered among its same-named siblings.
	 */
	private void write(Element parent, DictionaryAccessor output, String path) throws NameNotFoundException {
		// The counters are made anew for each parent, so numbering restarts under every group
		// instance.
		Map<String, Integer> instances = new HashMap<String, Integer>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text, whitespace and comment nodes between elements are skipped.
			if (node instanceof Element) {
				Element element = (Element) node;
				String name = element.getTagName();
				// getElementsByTagName("*") counts all descendant elements, so any nested element
				// makes this a group; two <Accounts><Id>…</Id></Accounts> siblings write
				// ".Accounts[1].Id" and ".Accounts[2].Id".
				if (element.getElementsByTagName("*").getLength() > 0) {
					Integer instance = instances.containsKey(name) ? instances.get(name) + 1 : 1;
					instances.put(name, instance);
					write(element, output, path + "." + name + "[" + instance + "]");
				} else {
					// An empty element writes "" rather than null.
					setValue(output, path + "." + name, element.getTextContent());
				}
			}
		}
	}
}

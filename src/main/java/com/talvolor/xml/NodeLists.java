/*
 * Adapts DOM node lists to Java lists and serialises them. iterable wraps the node list live,
 * textContentIterable maps that view lazily, and toString and prettyPrint share one serialiser
 * that walks the same view.
 */
package com.talvolor.xml;

import java.io.StringWriter;
import java.util.AbstractList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

public class NodeLists {

	/**
	 * A live list view of the node list.
	 */
	public static List<Node> iterable(final NodeList nodeList) {
		return new AbstractList<Node>() {
			@Override
			public Node get(int index) {
				// DOM's item returns null for an index out of range instead of throwing, so this
				// check raises the exception the List contract expects.
				if (index < 0 || index >= nodeList.getLength()) {
					throw new IndexOutOfBoundsException("Index " + index + " of " + nodeList.getLength());
				}
				return nodeList.item(index);
			}

			@Override
			public int size() {
				return nodeList.getLength();
			}
		};
	}

	/**
	 * The text content of each node.
	 */
	public static List<String> textContentIterable(NodeList nodeList) {
		// Lists.transform gives a view, so each node's text is read again every time that element
		// is got.
		return Lists.transform(iterable(nodeList), new Function<Node, String>() {
			@Override
			public String apply(Node node) {
				return node.getTextContent();
			}
		});
	}

	/**
	 * The nodes as XML, one after another.
	 */
	public static String toString(NodeList nodeList) {
		return serialise(nodeList, false);
	}

	/**
	 * The nodes as indented XML.
	 */
	public static String prettyPrint(NodeList nodeList) {
		return serialise(nodeList, true);
	}

	private static String serialise(NodeList nodeList, boolean indent) {
		StringWriter writer = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// One transformer writes each node in turn to the same writer, so the XML declaration
			// is left out to keep it from appearing before every node.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if (indent) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			for (Node node : iterable(nodeList)) {
				transformer.transform(new DOMSource(node), new StreamResult(writer));
				if (indent) {
					writer.append('\n');
				}
			}
		} catch (TransformerException e) {
			// A failure ends the output with a bracketed note instead of throwing; any nodes
			// written before the failure stay in front of the note.
			writer.append("[unprintable nodes: ").append(String.valueOf(e.getMessage())).append(']');
		}
		return writer.toString();
	}
}

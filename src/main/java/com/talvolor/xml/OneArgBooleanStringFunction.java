package com.talvolor.xml;

import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XPath function of one argument, taken as a string the way XPath's string() does (the text of
 * the first node of a node set, or "" for an empty one), that answers true or false.
 */
public abstract class OneArgBooleanStringFunction implements XPathFunction {

	@Override
	public Object evaluate(@SuppressWarnings("rawtypes") List args) throws XPathFunctionException {
		if (args == null || args.size() != 1) {
			throw new XPathFunctionException("Expected one argument but got " + (args == null ? 0 : args.size()));
		}
		return compare(asString(args.get(0)));
	}

	private static String asString(Object arg) {
		if (arg instanceof NodeList) {
			NodeList nodes = (NodeList) arg;
			return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
		}
		if (arg instanceof Node) {
			return ((Node) arg).getTextContent();
		}
		return arg == null ? "" : arg.toString();
	}

	protected abstract Boolean compare(String argument);
}

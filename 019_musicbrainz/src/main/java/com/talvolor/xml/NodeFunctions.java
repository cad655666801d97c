package com.talvolor.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import com.google.common.base.Function;

public class NodeFunctions {

	/**
	 * The text of what the expression selects from a node ("" when it selects nothing).
	 */
	public static Function<Node, String> xpathTextContent(NamespaceContext namespaceContext, final String expression) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(namespaceContext);
		final XPathExpression compiled;
		try {
			compiled = xpath.compile(expression);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath expression: " + expression, e);
		}
		return new Function<Node, String>() {
			@Override
			public String apply(Node node) {
				try {
					synchronized (compiled) {
						return (String) compiled.evaluate(node, XPathConstants.STRING);
					}
				} catch (XPathExpressionException e) {
					throw new IllegalStateException("Failed to evaluate " + expression, e);
				}
			}
		};
	}
}

package com.talvolor.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs XPath queries against a node, with the namespace context and functions that were set.
 */
public class XPathQueryableFromNode {

	private final Node node;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XPathQueryableFromNode(Node node) {
		this.node = node;
	}

	public void setNamespaceContext(NamespaceContext namespaceContext) {
		xpath.setNamespaceContext(namespaceContext);
	}

	public void setFunctionResolver(XPathFunctionResolver functionResolver) {
		xpath.setXPathFunctionResolver(functionResolver);
	}

	/**
	 * The nodes that the expression selects.
	 */
	public NodeList query(String expression) throws XPathExpressionException {
		return (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
	}
}

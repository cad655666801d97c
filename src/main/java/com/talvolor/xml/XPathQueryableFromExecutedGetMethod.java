/*
 * Parses the response body of an executed commons-httpclient method into a DOM on the first query,
 * then runs every query through an XPathQueryableFromNode and applies any namespace context and
 * function resolver that were set.
 */
package com.talvolor.xml;

import java.io.IOException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs XPath queries against the XML response of an HTTP method that has been executed. The body
 * is parsed on the first query.
 */
public class XPathQueryableFromExecutedGetMethod {

	private final HttpMethod method;
	private NamespaceContext namespaceContext;
	private XPathFunctionResolver functionResolver;
	private XPathQueryableFromNode parsed;

	public XPathQueryableFromExecutedGetMethod(HttpMethod method) {
		this.method = method;
	}

	public void setNamespaceContext(NamespaceContext namespaceContext) {
		this.namespaceContext = namespaceContext;
	}

	public void setFunctionResolver(XPathFunctionResolver functionResolver) {
		this.functionResolver = functionResolver;
	}

	public NodeList query(String expression)
			throws XPathExpressionException, SAXException, ParserConfigurationException, IOException {
		// Parsing happens only on the first call; later queries reuse the same document.
		if (parsed == null) {
			Header encoding = method.getResponseHeader("Content-Encoding");
			// A gzip Content-Encoding makes the parser unzip the body first; when the header is
			// missing, null is passed, which means no encoding.
			parsed = new XPathQueryableFromNode(
					XmlDocuments.parse(method.getResponseBodyAsStream(), encoding == null ? null : encoding.getValue()));
		}
		// Both settings are applied again before each query, so a setter called after the first
		// query still takes effect; a null setting leaves whatever was applied earlier in place.
		if (namespaceContext != null) {
			parsed.setNamespaceContext(namespaceContext);
		}
		if (functionResolver != null) {
			parsed.setFunctionResolver(functionResolver);
		}
		return parsed.query(expression);
	}
}

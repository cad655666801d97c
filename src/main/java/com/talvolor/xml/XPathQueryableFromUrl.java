package com.talvolor.xml;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

/**
 * Runs XPath queries against the XML fetched from a URL, requested with the given configuration.
 * The URL is fetched on the first query.
 */
public class XPathQueryableFromUrl {

	private final URL url;
	private final HttpClientConfiguration httpConfig;
	private XPathQueryableFromNode parsed;

	public XPathQueryableFromUrl(URL url, HttpClientConfiguration httpConfig) {
		this.url = url;
		this.httpConfig = httpConfig;
	}

	public NodeList query(String expression)
			throws XPathExpressionException, SAXException, ParserConfigurationException, IOException {
		if (parsed == null) {
			URLConnection connection = url.openConnection();
			httpConfig.configure(connection);
			parsed = new XPathQueryableFromNode(
					XmlDocuments.parse(connection.getInputStream(), connection.getContentEncoding()));
		}
		return parsed.query(expression);
	}
}

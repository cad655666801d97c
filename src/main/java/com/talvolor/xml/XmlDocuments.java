/*
 * A package-private helper whose parse method turns a response stream into a namespace-aware DOM
 * Document for both XPath queryables, closing the stream once it has been read.
 */
package com.talvolor.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses the XML bodies that the XPath queryables read.
 */
final class XmlDocuments {

	private XmlDocuments() {
	}

	/**
	 * Parses the stream namespace-aware, unzipping it first when its content encoding is gzip.
	 */
	static Document parse(InputStream body, String contentEncoding)
			throws IOException, SAXException, ParserConfigurationException {
		if (body == null) {
			throw new IOException("No response body to parse");
		}
		// Only containment is tested, so an encoding such as "x-gzip" also counts as gzip.
		InputStream in = contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")
				? new GZIPInputStream(body) : body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// These three features stop the parser from resolving external entities and from
			// fetching an external DTD.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(in);
		} finally {
			// Closing the GZIP wrapper also closes the body stream beneath it.
			in.close();
		}
	}
}

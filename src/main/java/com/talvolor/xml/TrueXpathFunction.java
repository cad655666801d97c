package com.talvolor.xml;

import java.util.List;

import javax.xml.xpath.XPathFunction;

/**
 * An XPath function that is true whatever its arguments.
 */
public enum TrueXpathFunction implements XPathFunction {
	INSTANCE;

	@Override
	public Object evaluate(@SuppressWarnings("rawtypes") List args) {
		return Boolean.TRUE;
	}
}

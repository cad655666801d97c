/*
 * Resolves XML namespace prefixes from a fixed prefix-to-URI map, answering lookups in both
 * directions.
 */
package com.talvolor.util;

import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

/**
 * A namespace context binding the given prefixes to their namespace URIs.
 */
public class DefaultNamespaceContext implements NamespaceContext {

	private final Map<String, String> prefixToUri;

	public DefaultNamespaceContext(Map<String, String> prefixToUri) {
		// An immutable copy: later changes to the caller's map are not seen, and null keys or
		// values are rejected.
		this.prefixToUri = ImmutableMap.copyOf(prefixToUri);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = prefixToUri.get(prefix);
		// An unbound prefix maps to NULL_NS_URI rather than null.
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		// Gives the first matching prefix in the map's order, or null when no prefix is bound to
		// the URI.
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		return Maps.filterValues(prefixToUri, com.google.common.base.Predicates.equalTo(namespaceURI)).keySet()
				.iterator();
	}
}

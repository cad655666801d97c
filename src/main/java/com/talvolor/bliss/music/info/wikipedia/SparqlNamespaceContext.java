/*
 * Supplies the namespace context that binds prefix a to the SPARQL query results namespace used in
 * the XPath queries.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.util.DefaultNamespaceContext;
import com.google.common.collect.ImmutableMap;

import javax.xml.namespace.NamespaceContext;

class SparqlNamespaceContext {
    static NamespaceContext INSTANCE = new DefaultNamespaceContext(ImmutableMap.of("a", "http://www.w3.org/2005/sparql-results#"));
}

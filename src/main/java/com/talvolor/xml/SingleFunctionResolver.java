/*
 * An XPath function resolver that answers for a single qualified name; two resolvers are equal
 * when they have the same name and the same function.
 */
package com.talvolor.xml;

import java.util.Objects;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * Resolves one XPath extension function name, of any arity, to the given function.
 */
public class SingleFunctionResolver implements XPathFunctionResolver {

	private final QName name;
	private final XPathFunction function;

	public SingleFunctionResolver(QName name, XPathFunction function) {
		this.name = name;
		this.function = function;
	}

	@Override
	public XPathFunction resolveFunction(QName functionName, int arity) {
		// Arity is ignored, so every arity of the name gets the same function; any other name gets
		// null, which JAXP treats as an unknown function.
		return name.equals(functionName) ? function : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SingleFunctionResolver)) {
			return false;
		}
		SingleFunctionResolver other = (SingleFunctionResolver) obj;
		return name.equals(other.name) && Objects.equals(function, other.function);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, function);
	}
}

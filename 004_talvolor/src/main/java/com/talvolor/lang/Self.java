package com.talvolor.lang;

/**
 * Implemented by a type that names its own concrete type as T, so that chained methods of a base
 * class can return the subclass.
 */
public interface Self<T> {

	@SuppressWarnings("unchecked")
	default T getThis() {
		return (T) this;
	}
}

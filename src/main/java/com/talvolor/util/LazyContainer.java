package com.talvolor.util;

/**
 * Holds a value that is made when first asked for; iterating it gives that one value.
 */
public interface LazyContainer<T> extends Iterable<T> {

	boolean isLoaded();

	T get();
}

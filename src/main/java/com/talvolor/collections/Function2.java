package com.talvolor.collections;

/**
 * Combines an accumulated value with the next item, as {@link Iterables2#reduce} folds.
 */
public interface Function2<A, B> {
	B apply(B accumulated, A item);
}

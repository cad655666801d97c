package com.talvolor.util;

/**
 * Work to do with one value.
 */
public interface ParameterisedRunnable<T> {
	void run(T t);
}
